/*
 * Holds the in-memory tree of mp4 atoms and the functions that read tracks out of it. A container
 * Atom keeps its child containers and its leaf AtomData, and each leaf is a ByteReader over the
 * whole box including its 8-byte header. For that reason the readers seek to absolute offsets,
 * such as 8 for version and flags. createTrack turns the handler, track header, media header and
 * first stsd entry of a trak into an Mp4Track. parseSampleTable then expands the stbl tables into
 * per-sample arrays, using that track's time scale. parseMetadata extracts only the hdlr handler
 * type.
 */
package com.pelvalix.recorder.media.mp4.box;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Atom tree nodes of the mp4 parser and the readers that turn trak/stbl atoms into tracks.
 */
public final class AtomTypes {

    private AtomTypes() {
    }

    public static final class AtomId {
        /**
         * Each code is packed big-endian by FourCc.toInt, so it compares directly with the type
         * int read from a box header.
         */
        public static final int FTYP = FourCc.toInt("ftyp");
        public static final int MOOV = FourCc.toInt("moov");
        public static final int MVHD = FourCc.toInt("mvhd");
        public static final int TRAK = FourCc.toInt("trak");
        public static final int TKHD = FourCc.toInt("tkhd");
        public static final int MDIA = FourCc.toInt("mdia");
        public static final int MDHD = FourCc.toInt("mdhd");
        public static final int HDLR = FourCc.toInt("hdlr");
        public static final int MINF = FourCc.toInt("minf");
        public static final int VMHD = FourCc.toInt("vmhd");
        public static final int SMHD = FourCc.toInt("smhd");
        public static final int HMHD = FourCc.toInt("hmhd");
        public static final int NMHD = FourCc.toInt("nmhd");
        public static final int DINF = FourCc.toInt("dinf");
        public static final int STBL = FourCc.toInt("stbl");
        public static final int STSD = FourCc.toInt("stsd");
        public static final int STTS = FourCc.toInt("stts");
        public static final int STSS = FourCc.toInt("stss");
        public static final int STSC = FourCc.toInt("stsc");
        public static final int STSZ = FourCc.toInt("stsz");
        public static final int STCO = FourCc.toInt("stco");
        public static final int CO64 = FourCc.toInt("co64");
        public static final int EDTS = FourCc.toInt("edts");
        public static final int ELST = FourCc.toInt("elst");
        public static final int META = FourCc.toInt("meta");
        public static final int UDTA = FourCc.toInt("udta");
        public static final int MDAT = FourCc.toInt("mdat");
        public static final int FREE = FourCc.toInt("free");
        public static final int AVC1 = FourCc.toInt("avc1");
        public static final int AVCC = FourCc.toInt("avcC");
        public static final int MP4A = FourCc.toInt("mp4a");
        public static final int ESDS = FourCc.toInt("esds");
        public static final int VIDE = FourCc.toInt("vide");
        public static final int SOUN = FourCc.toInt("soun");

        private AtomId() {
        }

        /**
         * Reverses FourCc.toInt for four-byte codes; the result is used for mime suffixes and
         * handler names.
         */
        public static String typeName(int type) {
            return FourCc.toString(type);
        }

        /** A container atom; size is the file offset where it ends. */
        public static class Atom {
            public final int type;
            public final long size;
            public final List<AtomData> data = new ArrayList<>();
            public final List<Atom> children = new ArrayList<>();

            public Atom(int type, long size) {
                this.type = type;
                this.size = size;
            }

            public void addData(AtomData atomData) {
                data.add(atomData);
            }

            public void addChild(Atom atom) {
                children.add(atom);
            }

            /**
             * Returns the first child of that type, or null; a later child of the same type is
             * never reached this way.
             */
            public Atom getChild(int type) {
                for (Atom child : children) {
                    if (child.type == type) {
                        return child;
                    }
                }
                return null;
            }

            /**
             * Uses the same first-match rule over the leaf atoms. The returned reader is shared
             * and keeps whatever position the last reader left, so callers set the position before
             * reading.
             */
            public ByteReader getData(int type) {
                for (AtomData d : data) {
                    if (d.type == type) {
                        return d.data;
                    }
                }
                return null;
            }
        }

        /** A leaf atom with its whole bytes, header included. */
        public static class AtomData {
            public final int type;
            public final ByteReader data;

            public AtomData(int type, ByteReader data) {
                this.type = type;
                this.data = data;
            }
        }
    }

    /**
     * Reads the hdlr of a user data or meta atom: the handler type under "handler".
     */
    public static Map<String, String> parseMetadata(AtomId.Atom udta) {
        Map<String, String> metadata = new HashMap<>();
        // Accepts either the meta atom itself or a udta atom that contains it.
        AtomId.Atom meta = udta.type == AtomId.META ? udta : udta.getChild(AtomId.META);
        if (meta != null) {
            ByteReader hdlr = meta.getData(AtomId.HDLR);
            // Offset 16 lies past the 8-byte header, 4 bytes of version and flags, and the 4-byte
            // pre_defined field. The handler int read there needs 20 bytes in all.
            if (hdlr != null && hdlr.limit() >= 20) {
                hdlr.setPosition(16);
                metadata.put("handler", AtomId.typeName(hdlr.readInt()));
            }
        }
        return metadata;
    }

    /**
     * Builds a track from a trak atom and its tkhd, or null if it is neither video nor audio.
     */
    public static Mp4Track createTrack(AtomId.Atom trak, ByteReader tkhd, boolean isQuickTime) {
        AtomId.Atom mdia = trak.getChild(AtomId.MDIA);
        if (mdia == null || tkhd == null) {
            return null;
        }
        ByteReader hdlr = mdia.getData(AtomId.HDLR);
        ByteReader mdhd = mdia.getData(AtomId.MDHD);
        if (hdlr == null || mdhd == null) {
            return null;
        }
        hdlr.setPosition(16);
        int handler = hdlr.readInt();
        // Only vide and soun handlers produce a track; any other handler returns null.
        int type = handler == AtomId.VIDE ? Mp4Track.TYPE_VIDEO
                : handler == AtomId.SOUN ? Mp4Track.TYPE_AUDIO : Mp4Track.TYPE_UNKNOWN;
        if (type == Mp4Track.TYPE_UNKNOWN) {
            return null;
        }

        // Position 8 skips size and type to reach the version byte. Version 1 widens the creation
        // and modification times from 4 to 8 bytes each, hence 16 or 8 bytes are skipped.
        tkhd.setPosition(8);
        int version = tkhd.readUnsignedByte();
        tkhd.skipBytes(3);
        tkhd.skipBytes(version == 1 ? 16 : 8);
        int trackId = tkhd.readInt();
        // Skips the reserved word, then the duration (8 or 4 bytes), then 16 bytes of reserved,
        // layer, alternate group, volume and reserved fields, to reach the matrix.
        tkhd.skipBytes(4);
        tkhd.skipBytes(version == 1 ? 8 : 4);
        tkhd.skipBytes(16);
        // Reads a and b from the first matrix row, skips u, then reads c and d. All are 16.16
        // fixed point, so 1.0 is 1 << 16.
        int a00 = tkhd.readInt();
        int a01 = tkhd.readInt();
        tkhd.skipBytes(4);
        int a10 = tkhd.readInt();
        int a11 = tkhd.readInt();
        int rotation = 0;
        final int one = 1 << 16;
        // For example, a=0, b=1.0, c=-1.0, d=0 gives 90 degrees. A matrix that matches none of the
        // three patterns, including the identity or a mirror, leaves rotation at 0.
        if (a00 == 0 && a01 == one && a10 == -one && a11 == 0) {
            rotation = 90;
        } else if (a00 == 0 && a01 == -one && a10 == one && a11 == 0) {
            rotation = 270;
        } else if (a00 == -one && a01 == 0 && a10 == 0 && a11 == -one) {
            rotation = 180;
        }

        // mdhd has the same version layout: after version and flags, the two times take 16 or 8
        // bytes, then come the time scale and an 8- or 4-byte duration.
        mdhd.setPosition(8);
        int mdhdVersion = mdhd.readUnsignedByte();
        mdhd.skipBytes(3);
        mdhd.skipBytes(mdhdVersion == 1 ? 16 : 8);
        long timeScale = mdhd.readUnsignedInt();
        long duration = mdhd.readTime(mdhdVersion);
        // Converts the duration to microseconds; for example, 180000 units at time scale 90000
        // gives 2,000,000. A zero time scale gives 0 instead of dividing by zero.
        long durationUs = timeScale > 0 ? duration * 1000000L / timeScale : 0;

        Mp4Track.Format format = new Mp4Track.Format();
        format.rotation = rotation;
        AtomId.Atom minf = mdia.getChild(AtomId.MINF);
        // A missing minf, stbl or stsd still yields a track, but its Format holds only the
        // rotation.
        AtomId.Atom stbl = minf != null ? minf.getChild(AtomId.STBL) : null;
        ByteReader stsd = stbl != null ? stbl.getData(AtomId.STSD) : null;
        if (stsd != null) {
            parseSampleDescription(stsd, type, format);
        }
        return new Mp4Track(trackId, type, timeScale, durationUs, format);
    }

    private static void parseSampleDescription(ByteReader stsd, int type, Mp4Track.Format format) {
        // Offset 16 skips the header, version and flags, and entry count to reach the first sample
        // entry. That entry needs at least 16 bytes: its size, its type, 6 reserved bytes and the
        // data reference index.
        stsd.setPosition(16);
        if (stsd.bytesLeft() < 16) {
            return;
        }
        int entryStart = stsd.getPosition();
        int entrySize = stsd.readInt();
        int entryType = stsd.readInt();
        int entryEnd = entryStart + entrySize;
        stsd.skipBytes(8); // reserved, data reference index
        int childStart;
        if (type == Mp4Track.TYPE_VIDEO) {
            // Codes other than avc1 produce "video/" followed by the code with spaces trimmed.
            format.mimeType = entryType == AtomId.AVC1 ? "video/avc" : "video/" + AtomId.typeName(entryType).trim();
            // Skips 16 bytes of pre_defined and reserved fields to reach width and height.
            stsd.skipBytes(16);
            format.width = stsd.readUnsignedShort();
            format.height = stsd.readUnsignedShort();
            // 86 is the fixed size of a visual sample entry including its header, so child boxes
            // such as avcC start there.
            childStart = entryStart + 86;
        } else {
            format.mimeType = entryType == AtomId.MP4A ? "audio/mp4a-latm" : "audio/" + AtomId.typeName(entryType).trim();
            // Skips the 8 bytes of version, revision and vendor fields that come before the
            // channel count.
            stsd.skipBytes(8);
            format.channelCount = stsd.readUnsignedShort();
            stsd.skipBytes(6);
            // The sample rate is 16.16 fixed point. The unsigned shift keeps rates above 32767
            // positive; for example, 0xAC440000 gives 44100.
            format.sampleRate = stsd.readInt() >>> 16;
            // 36 is the size of an audio sample entry in the version 0 layout, so child boxes such
            // as esds are expected right after it.
            childStart = entryStart + 36;
        }
        int pos = childStart;
        // Walks the child boxes and stops at the entry end, at the end of the data, or at a size
        // under 8. A size under 8 would otherwise step backwards or never advance.
        while (pos + 8 <= entryEnd && pos + 8 <= stsd.limit()) {
            stsd.setPosition(pos);
            int size = stsd.readInt();
            int childType = stsd.readInt();
            if (size < 8) {
                break;
            }
            if (childType == AtomId.AVCC) {
                // Stores the avcC body without its 8-byte header.
                format.codecSpecificData = new byte[size - 8];
                stsd.readBytes(format.codecSpecificData, 0, size - 8);
            } else if (childType == AtomId.ESDS) {
                // Passes the box end so the descriptor walk stays inside this esds.
                format.codecSpecificData = readDecoderSpecificInfo(stsd, pos + size);
            }
            pos += size;
        }
    }

    /**
     * Walks the MPEG-4 descriptors inside esds. Each descriptor is a tag byte followed by a length
     * of up to four bytes, 7 bits each, where a set top bit means another byte follows. For tags 3
     * and 4 only their fixed fields are skipped, so the walk goes on into their nested
     * descriptors. The first tag 5 is returned whole, and the method returns null if none appears
     * before end.
     */
    private static byte[] readDecoderSpecificInfo(ByteReader r, int end) {
        r.skipBytes(4); // version, flags
        while (r.getPosition() + 2 <= end) {
            int tag = r.readUnsignedByte();
            int len = 0;
            int b;
            int n = 0;
            do {
                b = r.readUnsignedByte();
                len = (len << 7) | (b & 0x7F);
            } while ((b & 0x80) != 0 && ++n < 4);
            if (tag == 0x03) {
                // Skips three bytes: the 2-byte ES_ID and the flags byte.
                r.skipBytes(3);
            } else if (tag == 0x04) {
                // Skips 13 bytes: object type, stream type, 3-byte buffer size, and the max and
                // average bitrates.
                r.skipBytes(13);
            } else if (tag == 0x05) {
                byte[] dsi = new byte[len];
                r.readBytes(dsi, 0, len);
                return dsi;
            } else {
                r.skipBytes(len);
            }
        }
        return null;
    }

    /**
     * Flattens stsz/stco(co64)/stsc/stts/stss into per-sample offsets, sizes, times and sync flags.
     */
    public static Mp4Track.SampleBatch parseSampleTable(Mp4Track track, AtomId.Atom stbl) {
        if (stbl == null) {
            return new Mp4Track.SampleBatch(0);
        }
        ByteReader stsz = stbl.getData(AtomId.STSZ);
        ByteReader stco = stbl.getData(AtomId.STCO);
        boolean co64 = false;
        // When there is no stco, falls back to co64, whose offsets are 64-bit.
        if (stco == null) {
            stco = stbl.getData(AtomId.CO64);
            co64 = true;
        }
        ByteReader stsc = stbl.getData(AtomId.STSC);
        ByteReader stts = stbl.getData(AtomId.STTS);
        ByteReader stss = stbl.getData(AtomId.STSS);
        // If any of these four tables is missing, the track gets an empty batch; stss is optional.
        if (stsz == null || stco == null || stsc == null || stts == null) {
            return new Mp4Track.SampleBatch(0);
        }

        // Offset 12 skips the header and version/flags. A non-zero fixed size means no per-sample
        // size list follows.
        stsz.setPosition(12);
        int fixedSize = stsz.readInt();
        int count = stsz.readInt();
        Mp4Track.SampleBatch batch = new Mp4Track.SampleBatch(count);
        for (int i = 0; i < count; i++) {
            batch.sizes[i] = fixedSize != 0 ? fixedSize : stsz.readInt();
            batch.totalSize += batch.sizes[i];
        }

        stco.setPosition(12);
        int chunkCount = stco.readInt();
        long[] chunkOffsets = new long[chunkCount];
        for (int i = 0; i < chunkCount; i++) {
            chunkOffsets[i] = co64 ? stco.readLong() : stco.readUnsignedInt();
        }

        // Each stsc entry holds a first chunk (1-based), a samples-per-chunk count and a
        // description index, which is skipped.
        stsc.setPosition(12);
        int stscCount = stsc.readInt();
        int[] firstChunks = new int[stscCount];
        int[] samplesPerChunk = new int[stscCount];
        for (int i = 0; i < stscCount; i++) {
            firstChunks[i] = stsc.readInt();
            samplesPerChunk[i] = stsc.readInt();
            stsc.skipBytes(4);
        }
        int sample = 0;
        // For each chunk, the last stsc entry whose first chunk is not past it applies, and that
        // chunk's samples lie back to back from the chunk offset. For example, entries (1,2) and
        // (3,1) with chunks at 100, 200 and 300 and samples of 10 bytes give offsets 100, 110,
        // 200, 210, 300.
        for (int chunk = 0; chunk < chunkCount && sample < count; chunk++) {
            int perChunk = 0;
            for (int e = 0; e < stscCount; e++) {
                if (firstChunks[e] <= chunk + 1) {
                    perChunk = samplesPerChunk[e];
                }
            }
            long offset = chunkOffsets[chunk];
            for (int s = 0; s < perChunk && sample < count; s++) {
                batch.offsets[sample] = offset;
                offset += batch.sizes[sample];
                sample++;
            }
        }

        stts.setPosition(12);
        int sttsCount = stts.readInt();
        long time = 0;
        // Falls back to 1,000,000 so that times stay in microseconds when the track has no time
        // scale.
        long timeScale = track.timeScale > 0 ? track.timeScale : 1000000L;
        sample = 0;
        // stts holds runs of (count, delta), and each sample's time is the running sum converted
        // to microseconds. For example, at time scale 1000 a run of 3 with delta 33 gives 0,
        // 33000, 66000.
        for (int e = 0; e < sttsCount; e++) {
            int n = stts.readInt();
            long delta = stts.readUnsignedInt();
            for (int s = 0; s < n && sample < count; s++) {
                batch.timesUs[sample++] = time * 1000000L / timeScale;
                time += delta;
            }
        }

        if (stss != null) {
            stss.setPosition(12);
            int syncCount = stss.readInt();
            List<Long> syncTimes = new ArrayList<>();
            for (int i = 0; i < syncCount; i++) {
                // stss indices are 1-based, and any index outside the sample range is dropped.
                int index = stss.readInt() - 1;
                if (index >= 0 && index < count) {
                    batch.flags[index] = 1;
                    syncTimes.add(batch.timesUs[index]);
                }
            }
            batch.syncSampleTimes = new long[syncTimes.size()];
            for (int i = 0; i < syncTimes.size(); i++) {
                batch.syncSampleTimes[i] = syncTimes.get(i);
            }
        } else {
            // Without stss every sample is a sync sample, and syncSampleTimes stays null.
            for (int i = 0; i < count; i++) {
                batch.flags[i] = 1;
            }
        }
        return batch;
    }
}
