/*
 * Builds an MP4 file box by box on top of RandomAccessFile, whose writeInt, writeShort and
 * writeLong write big-endian as the box layout needs. Each box starts with a zero size
 * placeholder. Its start offset is pushed on boxStack and patched with the real size when the box
 * is closed, so opens and closes must nest. writeMovie turns the tables each MediaTrack supplies
 * into the moov tree of metadata, movie header and one trak per track. Media bytes go into mdat
 * between beginMdat and endMdat, written as samples, as raw bytes or copied from a
 * SeekableFileReader. When moov is written before mdat for a track that defers chunk offsets, its
 * offset table is reserved and then filled by beginMdat once the payload start is known.
 */
package com.pelvalix.recorder.media.mp42;

import android.media.MediaFormat;
import android.os.Build;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.pelvalix.recorder.media.mp4repair.util.SeekableFileReader;
import com.pelvalix.recorder.media.util.ByteArrayUtils;
import com.pelvalix.recorder.media.util.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class Mp4Writer extends RandomAccessFile {
    // With API24+, the start codes of samples are replaced by length prefixes
    private static final boolean isApi24OrAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    /**
     * Only used by the per-track matrix in tkhd. A value other than the four listed makes
     * writeRotationMatrix throw IOException when the movie is written.
     */
    private int rotation = 0; // 0, 90, 180, 270
    /**
     * File offset of the first payload byte after the mdat header, or -1 before any mdat.
     * writeSampleTable reads the negative value as meaning offsets must be reserved and filled in
     * later.
     */
    private long mdatStart = -1;
    /**
     * While false, writeSample and writeRawSample write nothing and return 0, and beginMdat or
     * endMdat calls that repeat the current state are ignored.
     */
    private boolean mdatOpen = false;
    /**
     * Remembered so endMdat patches the matching size field: the 32-bit field at the box start, or
     * the 64-bit field after the type.
     */
    private boolean useSmallMdatHeader = true;
    /**
     * Maps the file position of each reserved offset table to the track whose offsets belong
     * there. LongSparseArray keeps the keys sorted, so tables are filled in file order.
     */
    private LongSparseArray<MediaTrack> pendingChunkOffsets = new LongSparseArray<>(2); // <StartPos(long), MediaTrack>
    /**
     * Start offsets of the boxes still open. The mdat start is pushed on the same stack, so no
     * other box may stay open between beginMdat and endMdat.
     */
    private Stack<Long> boxStack;

    /**
     * Polled by writeMdatFromReader once per copied buffer, first for cancellation and then for
     * progress.
     */
    public interface ProgressListener {
        /*** @param progress  in percent, 0-100 */
        void onProgress(int progress);
        boolean isCancelled();
    }

    /**
     * Supplies the per-track tables written into stbl. When shouldDeferChunkOffsets is true, chunk
     * offsets are taken as relative to the mdat payload and mdatStart is added to them. Otherwise
     * they are written as given.
     */
    public interface MediaTrack {
        String getMimeType();
        int getTimescale();
        int getTrackId();
        long getStartTimeUs();
        /**
         * Measured from the given movie start. The movie, tkhd and mdhd durations all come from
         * it.
         */
        long getTrackDurationUs(long movieStartTimeUs); // track duration in microseconds

        List<Integer> getSampleSizes();
        /**
         * An empty list here makes the writer use getChunkOffsets64 and emit a co64 box instead of
         * stco.
         */
        List<Integer> getChunkOffsets(); // 32-bit chunk offsets, if possible
        List<Long> getChunkOffsets64(); // 64-bit chunk offsets, if large files possible
        List<Integer> getSyncSampleIndices(); // Not useful for non-video track
        /**
         * The delta of the first entry is shifted in place by writeTimeToSample by the track's
         * start offset.
         */
        List<int[]> getTimeToSampleEntries(); // Entries: int[]{sampleCount, sampleDeltaDuration}
        /**
         * When empty, writeSampleToChunk writes a single entry of one sample per chunk.
         */
        List<int[]> getSampleToChunkEntries(); // Entries: int[]{firstChunk, samplesPerChunk}

        // For avc1 video
        int getWidth();
        int getHeight();
        // Codec specific data (avcC for video, decoder specific info for audio)
        byte[] getCodecSpecificData();
        int getCodecSpecificDataLength();

        // For mp4a audio
        int getSampleRate();
        int getChannelCount();

        boolean isAudio();

        // Defer writing the chunk offsets after writing the mdat box
        boolean shouldDeferChunkOffsets();
    }

    /**
     * The mode goes straight to RandomAccessFile, so it must allow writing, for example "rw", for
     * any box to be written.
     */
    public Mp4Writer(String path, String mode) throws FileNotFoundException {
        super(path, mode);
        boxStack = new Stack<>();
    }

    /**
     * Set orientation the Mp4 movie should play as
     *
     * @param rotation - 0, 90, 180 or 270 degree
     */
    public void setRotation(int rotation) {
        // Not checked here. Only 0, 90, 180 and 270 are accepted later by writeRotationMatrix.
        this.rotation = rotation;
    }

    public void writeFtypBox() throws IOException {
        // Header of 8 bytes plus four 4-byte fields, so the box is always 24 bytes.
        beginBox("ftyp"); // File Type Box
        {
            writeBytes("mp42"); // Major brand
            writeInt(0); // Minor version

            writeBytes("isom"); // Compatible brands
            writeBytes("mp42");
        }
        endBox();
    }

    public void writeFreeBox(int boxSize) throws IOException {
        beginBox("free");
        {
            // boxSize counts the 8-byte header, so only boxSize - 8 payload bytes are skipped. The
            // skipped bytes are not written here. For example, 1024 moves the pointer 1016 bytes
            // past the header before endBox writes 1024 as the size.
            seek(getFilePointer() + boxSize - 8);
        }
        endBox();
    }

    public void writeMovie(List<? extends MediaTrack> mediaTracks, Map<String, String> metaInfo) throws IOException {
        // -1 marks that no start time has been seen yet. After the first loop it holds the
        // earliest start over all tracks. With an empty list it stays -1 and the duration stays 0.
        long firstTrackStartTimeUs = -1, movieDurationUs = 0, minDurationUs = Long.MAX_VALUE;
        for (MediaTrack mediaTrack: mediaTracks) {
            long startTimeUs = mediaTrack.getStartTimeUs();
            if (firstTrackStartTimeUs < 0 || firstTrackStartTimeUs > startTimeUs) {
                firstTrackStartTimeUs = startTimeUs;
            }
        }

        // Each duration is taken from the earliest start, so the movie duration is the longest of
        // them. The shortest is kept only for the log line.
        for (MediaTrack mediaTrack: mediaTracks) {
            long trackDuration = mediaTrack.getTrackDurationUs(firstTrackStartTimeUs);
            if (trackDuration > movieDurationUs) {
                movieDurationUs = trackDuration;
            }
            if (trackDuration < minDurationUs) {
                minDurationUs = trackDuration;
            }
        }
        if(mediaTracks.size() > 1) {
            Logger.debug("mpf", "Duration from tracks range is [" + minDurationUs + ", " + movieDurationUs + "] us");
        }

        beginBox("moov"); // Movie Box
        {
            // Order inside moov: optional meta, then mvhd, then one trak per track in list order.
            writeMetadata(metaInfo);
            writeMovieHeader(movieDurationUs, mediaTracks.size());

            for (MediaTrack mediaTrack : mediaTracks) {
                writeTrack(firstTrackStartTimeUs, mediaTrack);
            }
        }
        endBox();
    }

    /**
     * Does nothing if an mdat is already open. A small header is a 4-byte size plus "mdat", 8
     * bytes in all. A large header is the size 1, "mdat" and an 8-byte largesize, 16 bytes in all.
     * The "?" bytes are placeholders that endMdat overwrites.
     */
    public void beginMdat(boolean isSmallHeader) throws IOException {
        if (mdatOpen) {
            return;
        }
        mdatOpen = true;
        useSmallMdatHeader = isSmallHeader;
        boxStack.push(getFilePointer());
        if (isSmallHeader) {
            writeBytes("????mdat"); // placeholder
        } else {
            writeInt(1);
            writeBytes("mdat????????");
        }
        // Taken after the header, so deferred offsets count from the first payload byte.
        mdatStart = getFilePointer();
        // Now that mdatStart is known, any tables reserved while writing moov are filled in, and
        // the pointer returns here.
        writeDeferredChunkOffsets();
    }

    public void endMdat() throws IOException {
        if (!mdatOpen) {
            return;
        }
        mdatOpen = false;
        // Pops the entry pushed by beginMdat, so any box still open inside mdat would receive the
        // mdat size instead.
        if (boxStack.isEmpty()) {
            return;
        }
        // The size counts the header too. With the small header it is cast to int, so it must fit
        // in 32 bits. With the large header it goes into the 64-bit field at startPos + 8, after
        // the value 1 and the type.
        long endPos = getFilePointer();
        long startPos = boxStack.pop();
        if (useSmallMdatHeader) {
            seek(startPos);
            writeInt((int) (endPos - startPos));
        } else {
            seek(startPos + 8);
            writeLong(endPos - startPos);
        }
        seek(endPos);
    }

    /***
     * @param sample
     * @return the size of written sample
     */
    public long writeSample(ByteBuffer sample) throws IOException {
        if (!mdatOpen) {
            return 0;
        }
        long startPos = getFilePointer();
        if (isApi24OrAbove) {
            int envelopeStart = sample.position();
            int envelopeEnd;
            while (sample.remaining() > 0) {
                int numStartCodeBytes = skipToNextNal(sample);
                envelopeEnd = sample.position();
                int nalLength = envelopeEnd - envelopeStart - numStartCodeBytes;
                // Zero for the empty piece before a leading start code, which is skipped so no
                // zero-length NAL is written.
                if (nalLength > 0) {
                    writeLengthPrefixed(sample.array(), sample.arrayOffset() + envelopeStart, nalLength);
                }
                envelopeStart = envelopeEnd;
            }
        } else {
            // Before API 24 the whole remaining range is written as one length-prefixed unit, and
            // the buffer position is left unchanged.
            writeLengthPrefixed(sample.array(), sample.arrayOffset() + sample.position(), sample.remaining());
        }
        return getFilePointer() - startPos;
    }

    // Moves the buffer position just past the next start code and returns the start code length (0 if none)
    private int skipToNextNal(ByteBuffer buffer) {
        int pos = buffer.position();
        int startCodeLength = 0;
        int limit = buffer.limit();
        while (pos < limit) {
            startCodeLength = findStartCodeLength(buffer, pos);
            if (startCodeLength > 0) {
                break;
            }
            pos++;
        }
        buffer.position(pos + startCodeLength);
        return startCodeLength;
    }
    // Start code is 0x 00 00 01, or 0x 00 00 00 01
    private int findStartCodeLength(ByteBuffer buffer, int pos) {
        final int startPrefCodeLength = 2;
        int zeroPos = pos;
        while (zeroPos + startPrefCodeLength < buffer.limit()
                && buffer.get(zeroPos) == 0x00 && buffer.get(zeroPos + 1) == 0x00) {
            if (buffer.get(zeroPos + startPrefCodeLength) == 0x01) {
                return zeroPos + startPrefCodeLength + 1 - pos;
            }
            zeroPos++;
        }
        return 0;
    }
    private void writeLengthPrefixed(byte[] data, int envelopeStart, int nalLength) throws IOException {
        // The 4-byte prefix matches the lengthSizeMinusOne value of 3 that writeAvcC sets.
        writeInt(nalLength); // write NAL size as a 4-byte big-endian int
        write(data, envelopeStart, nalLength);
    }

    /**
     * Copies the remaining bytes unchanged, without start-code handling or length prefixes. The
     * buffer position is not moved, and the buffer must have an accessible backing array.
     */
    public long writeRawSample(ByteBuffer sample) throws IOException {
        if (!mdatOpen) {
            return 0;
        }
        long startPos = getFilePointer();
        int limit = sample.remaining();
        write(sample.array(), sample.arrayOffset() + sample.position(), limit);
        return getFilePointer() - startPos;
    }

    public void writeMdatFromReader(SeekableFileReader reader, boolean isSmallHeader, ProgressListener progressListener) throws IOException {
        beginMdat(isSmallHeader);
        // Sets the payload start to the pointer where the copied bytes begin.
        mdatStart = getFilePointer();
        final int bufferSize = 1024 * 1024; // 1 MB
        // Counts buffers from the reader's current position to its end. For example, 2,621,440
        // bytes remaining gives ceil(2.5) = 3, so progress reports 33, 66 and then 100.
        int totalChunks = (int) Math.ceil((reader.getLength() - reader.getPosition()) * 1.0 / bufferSize);
        byte[] byteBuffer = new byte[bufferSize];
        int length, chunkIndex = 0;
        while ((length = reader.read(byteBuffer, 0, byteBuffer.length)) > 0) {
            // Checked before each write. Cancelling returns at once without endMdat, so mdatOpen
            // stays true and the mdat size placeholder keeps its "?" bytes.
            if (progressListener != null && progressListener.isCancelled()) {
                Logger.debug("mpf", "write mdat is canceled");
                return;
            }
            write(byteBuffer, 0, length);
            chunkIndex++;
            if (progressListener != null) {
                progressListener.onProgress(Math.min(chunkIndex * 100 / totalChunks, 100));
            }
        }
        endMdat();
    }

    private void writeMetadata(Map<String, String> metaInfo) throws IOException {
        // A null or empty map adds no meta box at all.
        if (metaInfo == null || metaInfo.isEmpty()) {
            return;
        }
        beginBox("meta"); // Movie Metadata Box
        {
            writeMetaHandler();
            // Key i in keys pairs with the ilst item of index i, so the pairing follows the
            // iteration orders of keySet and values.
            writeKeys(metaInfo.keySet());
            writeItemList(metaInfo.values());
        }
        endBox();
    }

    /**
     * Payload of four 4-byte fields, three reserved ints and a single zero byte as the empty name,
     * so the box is 33 bytes.
     */
    private void writeMetaHandler() throws IOException {
        beginBox("hdlr"); // Handler reference Box
        {
            writeInt(0); // Version, flags
            writeInt(0); // Pre-defined

            writeBytes("mdta"); // Metadata handler type

            writeInt(0); // Reserved each 4-byte
            writeInt(0);
            writeInt(0);
            write(0); // null-terminated name
        }
        endBox();
    }

    /**
     * Each key becomes its own box of type mdta whose payload is the key text. writeBytes keeps
     * only the low 8 bits of each char.
     */
    private void writeKeys(Set<String> keyTypes) throws IOException {
        beginBox("keys"); // Metadata Keys Box
        {
            writeInt(0); // Version, flags
            writeInt(keyTypes.size()); // entry_count
            for (String keyType: keyTypes) {
                beginBox("mdta"); // Metadata namespace mdta
                writeBytes(keyType);
                endBox();
            }
        }
        endBox();
    }

    private void writeItemList(Collection<String> ilsts) throws IOException {
        beginBox("ilst"); // Metadata Item List Box
        {
            // Starts at 0 and is pre-incremented, so the first item gets index 1, matching the
            // first key box.
            int keyIndex = 0; // 1-based
            for (String ilst: ilsts) {
                // The box type of each item is its key index as a 32-bit integer rather than four
                // letters.
                beginIndexedBox(++keyIndex);
                {
                    beginBox("data"); // Metadata data
                    writeInt(1); // Type indicator (1: UTF-8)
                    writeInt(0); // Reserved 00 00 00 00

                    writeBytes(ilst);
                    endBox();
                }
                endBox();
            }
        }
        endBox();
    }

    private void writeMovieHeader(long movieDurationUs, int numberTracks) throws IOException {
        // Current Unix time in whole seconds, truncated to int and used for both the creation and
        // modification fields.
        int durationSecsFromEpoch = (int) (System.currentTimeMillis() / 1000);

        beginBox("mvhd"); // Movie Header Box
        {
            writeInt(0); // Version, flags u1, u3, u24: Each 4-byte
            writeInt(durationSecsFromEpoch); // Creation time
            writeInt(durationSecsFromEpoch); // Modification time

            writeInt(1000); // Timescale (units per second)
            // The timescale is 1000, so microseconds are rounded to milliseconds. For example,
            // 2,345,678 us gives 2345.678 + 0.5, which truncates to 2346.
            int movieDurationMsSysTime = (int) (((movieDurationUs * 1000) + 500000.0) / 1E06);
            writeInt(movieDurationMsSysTime); // Duration

            // 65536 is 1.0 in 16.16 fixed point, and 256 is 1.0 in 8.8.
            writeInt(65536); // Preferred rate
            writeShort(256); // Preferred volume

            writeShort(0); // Reserved u16
            writeInt(0); // Reserved u32
            writeInt(0); // Reserved u32

            // Display rotation
            writeRotationMatrix(0);

            writeInt(0); // Preview time
            writeInt(0); // Preview duration
            writeInt(0); // Poster time

            writeInt(0); // Selection time
            writeInt(0); // Selection duration
            writeInt(0); // Current time

            // Matches the track ids only when they run from 1 to the number of tracks.
            writeInt(numberTracks + 1); // nextTrackId or nextUndefinedTrackId
        }
        endBox();
    }

    private void writeTrack(long movieStartTimeUs, MediaTrack mediaTrack) throws IOException {
        // One timestamp, taken once, is shared by tkhd and mdhd of this track.
        int durationSecsFromEpoch = (int) (System.currentTimeMillis() / 1000);

        beginBox("trak"); // Track Box
        {
            writeTrackHeader(durationSecsFromEpoch, movieStartTimeUs, mediaTrack);
            beginBox("mdia"); // Track Media Box
            {
                writeMediaHeader(durationSecsFromEpoch, movieStartTimeUs, mediaTrack);
                writeHandler(mediaTrack);
                beginBox("minf"); // Media Information
                {
                    // Audio tracks get smhd and all other tracks get vmhd, chosen by isAudio
                    // alone.
                    if (mediaTrack.isAudio()) {
                        writeSoundMediaHeader();
                    } else {
                        writeVideoMediaHeader();
                    }
                    writeDataInfo();
                    writeSampleTable(movieStartTimeUs, mediaTrack);
                }
                endBox();
            }
            endBox();
        }
        endBox();
    }

    private void writeTrackHeader(int durationSecsFromEpoch, long movieStartTimeUs, MediaTrack mediaTrack) throws IOException {
        beginBox("tkhd"); // Track Header
        {
            // The top byte is version 0, and the low 24 bits hold flags 0x7 (enabled, in movie, in
            // preview).
            writeInt(7); // Version, flags (Track enabled and used in the presentation)
            writeInt(durationSecsFromEpoch); // Creation time
            writeInt(durationSecsFromEpoch); // Modification time

            writeInt(mediaTrack.getTrackId()); // TrackID
            writeInt(0); // Reserved 32-bit
            long trackDurationUs = mediaTrack.getTrackDurationUs(movieStartTimeUs);
            // The same millisecond rounding as mvhd, because tkhd durations use the movie
            // timescale of 1000.
            int trackDurationMsSysTime = (int) (((trackDurationUs * 1000) + 500000.0) / 1E06);
            writeInt(trackDurationMsSysTime); // Duration, in time scale of movie

            writeInt(0); // Reserved 64-bit
            writeInt(0);

            writeShort(0); // Layer, 16-bit 1D1E

            writeShort(0); // Alternate group goup of tracks 16-bit 1D1E
            // 256 is full volume 1.0 in 8.8 fixed point, and video tracks get 0.
            writeShort(mediaTrack.isAudio() ? 256 : 0); // AudioTrack: [Volume,8.8-bit] 1.0 (full) VideoTrack: 0

            writeShort(0); // Unused / reserved

            writeRotationMatrix(rotation);

            if (mediaTrack.isAudio()) {
                writeInt(0); // Track width, 16.16-bit
                writeInt(0); // Track height, 16.16-bit
            } else {
                // Shifting left by 16 turns pixels into 16.16 fixed point. For example, 1920
                // becomes 0x07800000.
                writeInt(mediaTrack.getWidth() << 16); // Track width, 16.16-bit
                writeInt(mediaTrack.getHeight() << 16); // Track height, 16.16-bit
            }
        }
        endBox();
    }

    private void writeMediaHeader(int durationSecsFromEpoch, long movieStartTimeUs, MediaTrack mediaTrack) throws IOException {
        long trackDurationUs = mediaTrack.getTrackDurationUs(movieStartTimeUs);
        beginBox("mdhd"); // Track Media Header
        {
            writeInt(0); // Version, flags
            writeInt(durationSecsFromEpoch); // Creation time
            writeInt(durationSecsFromEpoch); // Modification time
            writeInt(mediaTrack.getTimescale()); // Timescale, units per second
            // Converts to the track's own timescale with rounding in long arithmetic. For example,
            // 2,000,000 us at 44100 gives 88200.5, which truncates to 88200.
            int trackDurationScaledTime = (int) (((trackDurationUs * mediaTrack.getTimescale()) + 500000.0) / 1E06);
            writeInt(trackDurationScaledTime); // Duration
            writeShort(0); // Language
            writeShort(0); // Quality 16-bit
        }
        endBox();
    }

    private void writeHandler(MediaTrack mediaTrack) throws IOException {
        beginBox("hdlr"); // Track Handler reference Box
        {
            writeInt(0); // Version, flags
            writeInt(0); // Pre-defined

            String media = mediaTrack.isAudio() ? "soun" : "vide"; // vide: Video track, soun: Audio track
            writeBytes(media); // Track handler type

            writeInt(0); // Reserved each 4-byte
            writeInt(0);
            writeInt(0);

            // Written with writeBytes, so the name is exactly these characters with no terminating
            // zero added.
            String trackName = mediaTrack.isAudio() ? "SoundHandle\n" : "VideoHandle\n";
            writeBytes(trackName); // Track handler name
        }
        endBox();
    }

    private void writeSoundMediaHeader() throws IOException {
        beginBox("smhd"); // Track Media Sound Header
        {
            writeInt(0); // Version, flags
            writeShort(0); // Balance - 8.8-bit, u8, u8
            writeShort(0); // Reserved
        }
        endBox();
    }

    private void writeVideoMediaHeader() throws IOException {
        beginBox("vmhd"); // Track Media Video Header
        {
            // Flags value 1 with version 0, and graphics mode 0 with a zero opcolor.
            writeInt(1); // Version, flags
            writeShort(0); // Graphics Mode, 16-bit (copy)

            writeShort(0); // Opcolor, 3 x 16-bit
            writeShort(0);
            writeShort(0);
        }
        endBox();
    }

    private void writeDataInfo() throws IOException {
        beginBox("dinf"); // Data Information
        {
            beginBox("dref"); // Data Reference
            {
                writeInt(0); // Version, flags
                writeInt(1); // Entry count

                // Flag 1 marks the media as stored in this same file, and is the data reference
                // that index 1 in the sample entries points to.
                beginBox("url "); // Url flag: self-contained
                {
                    writeInt(1); // Version, flags 000001
                }
                endBox();
            }
            endBox();
        }
        endBox();
    }

    private void writeSampleTable(long movieStartTimeUs, MediaTrack mediaTrack) throws IOException {
        beginBox("stbl"); // Sample Table
        {
            // Holds exactly one sample description, which is why every stsc entry uses description
            // index 1.
            beginBox("stsd"); // Sample description
            {
                writeInt(0); // Version, flags
                writeInt(1); // Entry count
                if (mediaTrack.isAudio()) {
                    writeAudioSampleEntry(mediaTrack);
                } else {
                    writeVideoSampleEntry(mediaTrack);
                }
            }
            endBox();
            // Box order: stsd, stts, stss only for non-audio tracks, stsz, stsc, then one offset
            // table.
            writeTimeToSample(movieStartTimeUs, mediaTrack);
            if (!mediaTrack.isAudio()) {
                writeSyncSamples(mediaTrack);
            }
            writeSampleSizes(mediaTrack);
            writeSampleToChunk(mediaTrack);

            // The offsets are reserved only when the track defers them and no mdat has begun yet,
            // as when moov precedes mdat. Otherwise they are written now, already shifted by
            // mdatStart if deferred.
            if (mediaTrack.shouldDeferChunkOffsets() && mdatStart < 0) {
                writeDeferredChunkOffsetsPlaceholder(mediaTrack);
            } else {
                writeChunkOffsets(mediaTrack);
            }
        }
        endBox();
    }

    private void writeAudioSampleEntry(MediaTrack audioTrack) throws IOException {
        beginBox("mp4a"); // mp4a is audio sample entry type
        {
            // Six reserved bytes are written as one int and one short.
            writeInt(0); // Reserved 6 * 8-bit
            writeShort(0);

            writeShort(1); // dataRefIndex, use Index to get media data location
            writeInt(0); // Reserved 2 * 32-bit
            writeInt(0);

            // The 16-bit fields bound the channel count. The sample rate goes into the top 16 bits
            // of a 16.16 value, so it must be below 65536; 48000 fits.
            writeShort(audioTrack.getChannelCount()); // Number of channels
            writeShort(16); // SampleSize (bits) 1D1E
            writeShort(0); // Compression ID, pre_defined
            writeShort(0); // Packet size, reserved

            writeInt(audioTrack.getSampleRate() << 16); // SampleRate, 16.16-bit
            writeEsds(audioTrack);
        }
        endBox();
    }

    private void writeEsds(MediaTrack mediaTrack) throws IOException {
        beginBox("esds"); // Elementary stream descriptor
        {
            byte[] codecSpecificData = mediaTrack.getCodecSpecificData();
            int codecSpecificDataLength = mediaTrack.getCodecSpecificDataLength();

            // Each descriptor size is written as a single byte, so the codec data must stay short
            // enough for 23 plus its length to fit.
            writeInt(0); // Version, Flags

            write(0x03); // ES_DescrTag
            // 23 counts ES_ID (2), flags (1), the DecoderConfig tag and size (2), its 13-byte
            // body, the DecSpecificInfo tag and size (2), the SL tag, size and value (3). A 2-byte
            // AAC config gives 25.
            writeByte(23 + codecSpecificDataLength); // size of ES_Descr

            writeShort(0); // ES_ID: Unique id of the track within the presentation
            write(0); // streamDependence, URL, OCRstream flags

            write(0x04); // DecoderConfigDescrTag
            // 13 body bytes plus the DecSpecificInfo tag and size byte, plus the codec data. A
            // 2-byte config gives 17.
            writeByte(15 + codecSpecificDataLength); // size of DecoderConfigDescr

            write(0x40); // objectTypeIndication: 0x40 = AAC audio
            write(0x15); // StreamType and flags, 0x15 = audio
            // Together with the next byte, this forms the 24-bit buffer size field, bytes 00 03
            // 00.
            writeShort(3); // Buffer size DB (stream specific storage), 3 bytes
            write(0); // continue buffer size
            writeInt(96000); // Max bitrate
            writeInt(96000); // Avg bitrate

            write(0x05); // DecSpecificInfoTag
            writeByte(codecSpecificDataLength);

            write(codecSpecificData, 0, codecSpecificDataLength);

            write(0x06); // SLConfigDescrTag
            // SLConfig descriptor of length 1 whose single byte is 2.
            write(1);
            write(2);
        }
        endBox();
    }

    private void writeVideoSampleEntry(MediaTrack videoTrack) throws IOException {
        String mimeType = videoTrack.getMimeType();
        String videoCodec = mapMimeToCodec(mimeType);

        // The box type comes from mapMimeToCodec, for example avc1 for AVC.
        beginBox(videoCodec); // For MPEG-4 video, avc1
        {
            writeInt(0); // Reserved 6 * 8-bit
            writeShort(0);

            writeShort(1); // dataRefIndex, use Index to get media data location
            writeShort(0); // predefined u16, 0
            writeShort(0); // reserved u16
            writeInt(0); // predefined[3] u32, Value: 00 00 00 00, 00 00 00 00, 00 00 00 00
            writeInt(0);
            writeInt(0);

            writeShort(videoTrack.getWidth()); // Width
            writeShort(videoTrack.getHeight()); // Height

            // 0x480000 is 72.0 in 16.16 fixed point.
            writeInt(0x480000); // Horizontal dpi, 16 bit fixed point [72]
            writeInt(0x480000); // Vertical dpi, 16 bit fixed point [72]
            writeInt(0); // Data size = 0
            writeShort(1); // Frame Count (frames per sample)
            // A length byte of 0 marks the compressor name as empty, and the following spaces fill
            // out the field.
            writeByte(0); // Pascal bytes string length
            writeBytes("                               "); // Compressor name
            writeShort(24); // bit depth
            // 0xFFFF is the 16-bit pattern of -1.
            writeShort(0xFFFF); // Predefined or -1

            // Only AVC gets a configuration box. The pixel aspect box with a 1:1 ratio is written
            // for every video entry.
            if (TextUtils.equals(mimeType, MediaFormat.MIMETYPE_VIDEO_AVC)) {
                writeAvcC(videoTrack);
            }

            beginBox("pasp"); // Pixel aspect ratio
            {
                writeInt(65536); // Horizontal spacing
                writeInt(65536); // Vertical spacing
            }
            endBox();
        }
        endBox();
    }

    /**
     * The data must be at least 5 bytes long, since byte 4 is changed in place on the track's own
     * array before it is written.
     */
    private void writeAvcC(MediaTrack videoTrack) throws IOException {
        byte[] codecSpecificData = videoTrack.getCodecSpecificData();
        int codecSpecificDataLength = videoTrack.getCodecSpecificDataLength();
        // Set lengthSizeMinusOne to 3
        codecSpecificData[4] &= (byte) 0xFC; // 0b1111_1100
        codecSpecificData[4] |= (byte) 0x03;
        beginBox("avcC"); // Advanced Video Coding Configuration
        {
            write(codecSpecificData, 0, codecSpecificDataLength);
        }
        endBox();
    }

    private void writeTimeToSample(long movieStartTimeUs, MediaTrack mediaTrack) throws IOException {
        long mediaOffsetUs = 0;
        long trackStartTimeUs = mediaTrack.getStartTimeUs();
        // A start time of -1, or one equal to the movie start, leaves the offset at 0.
        if (trackStartTimeUs != movieStartTimeUs && trackStartTimeUs != -1) {
            mediaOffsetUs = trackStartTimeUs - movieStartTimeUs;
        }

        // Rounded into track time units. For example, a 20,000 us offset at timescale 90000 gives
        // 1800.5, which truncates to 1800 ticks.
        long mediaOffsetScaledTime = (int) ((mediaOffsetUs * mediaTrack.getTimescale() + 500000) / 1000000);

        List<int[]> timeToSampleEntries = mediaTrack.getTimeToSampleEntries();
        if (!timeToSampleEntries.isEmpty()) {
            // Shift the first sample delta by the track's start offset
            int[] timeToSampleEntry = timeToSampleEntries.get(0);
            // Adding the offset to the first delta makes the track's later samples shift by its
            // start offset. The track's own entry is changed.
            timeToSampleEntry[1] += (int) mediaOffsetScaledTime;
        }

        beginBox("stts"); // Decoding Time To Sample
        {
            writeInt(0); // Version, flags
            writeInt(timeToSampleEntries.size()); // entry_count

            // Entries are packed into one byte array and written with a single call, 8 bytes each.
            final int bytesPerEntry = 4 * 2; // 64-bits for [sample_count, sample_delta] of each entry
            byte[] bufferSttsEntries = new byte[timeToSampleEntries.size() * bytesPerEntry];
            int destPos = 0;
            for (int i = 0; i < timeToSampleEntries.size(); i++) {
                int sampleCount = timeToSampleEntries.get(i)[0];
                ByteArrayUtils.putInt(sampleCount, bufferSttsEntries, destPos);
                ByteArrayUtils.putInt(timeToSampleEntries.get(i)[1], bufferSttsEntries, destPos + 4);
                destPos += bytesPerEntry;
            }
            write(bufferSttsEntries);
        }
        endBox();
    }

    // mediaTrack must be video track
    private void writeSyncSamples(MediaTrack mediaTrack) throws IOException {
        beginBox("stss"); // Sync Samples
        {
            writeInt(0); // version, flags
            List<Integer> syncSampleIndices = mediaTrack.getSyncSampleIndices();
            writeInt(syncSampleIndices.size()); // entry count
            byte[] bufferSyncSamples = new byte[syncSampleIndices.size() * 4];
            int destPos = 0;
            for (int i = 0; i < syncSampleIndices.size(); i++) {
                ByteArrayUtils.putInt(syncSampleIndices.get(i), bufferSyncSamples, destPos);
                destPos += 4;
            }
            write(bufferSyncSamples);
        }
        endBox();
    }

    private void writeSampleSizes(MediaTrack mediaTrack) throws IOException {
        beginBox("stsz"); // Sample Sizes
        {
            writeInt(0); // version, flags
            // A zero here means no common size, so the count and the per-sample table follow.
            writeInt(0); // Sample_size: 0 means all of sizes specified below
            List<Integer> sampleSizes = mediaTrack.getSampleSizes();
            writeInt(sampleSizes.size());
            byte[] bufferSampleSizes = new byte[sampleSizes.size() * 4];
            int destPos = 0;
            for (int i = 0; i < sampleSizes.size(); i++) {
                ByteArrayUtils.putInt(sampleSizes.get(i), bufferSampleSizes, destPos);
                destPos += 4;
            }
            write(bufferSampleSizes);
        }
        endBox();
    }

    private void writeSampleToChunk(MediaTrack mediaTrack) throws IOException {
        beginBox("stsc"); // Sample to Chunk
        {
            writeInt(0); // Version, flags

            List<int[]> sampleToChunkEntries = mediaTrack.getSampleToChunkEntries();
            // With no entries, one entry is written saying that chunks from 1 onward hold 1 sample
            // each, using description 1.
            if (sampleToChunkEntries.isEmpty()) {
                writeInt(1); // entry_count
                writeInt(1); // first_chunk
                writeInt(1); // samples_per_chunk
                writeInt(1); // sample_description_index
            } else {
                writeInt(sampleToChunkEntries.size()); // entry_count
                // Each entry is 12 bytes: first chunk, samples per chunk and description index,
                // which is always 1.
                byte[] bufferSampleToChunkEntries = new byte[sampleToChunkEntries.size() * 12]; // 96-bits for each entry
                int destPos = 0;
                for (int i = 0; i < sampleToChunkEntries.size(); i++) {
                    final int firstChunk = sampleToChunkEntries.get(i)[0];
                    ByteArrayUtils.putInt(firstChunk, bufferSampleToChunkEntries, destPos);
                    final int samplesPerChunk = sampleToChunkEntries.get(i)[1];
                    ByteArrayUtils.putInt(samplesPerChunk, bufferSampleToChunkEntries, destPos + 4);
                    final int descIndex = 1;
                    ByteArrayUtils.putInt(descIndex, bufferSampleToChunkEntries, destPos + 8);
                    destPos += 12;
                }
                write(bufferSampleToChunkEntries);
            }


        }
        endBox();
    }

    private void writeChunkOffsets(MediaTrack mediaTrack) throws IOException {
        // Chunk offset table
        long offset = mediaTrack.shouldDeferChunkOffsets() ? mdatStart : 0;

        // The 32-bit list is used unless it is empty, in which case the 64-bit list and co64 are
        // used. For example, relative offsets 0 and 4096 with mdatStart 48 are written as 48 and
        // 4144.
        List<? extends Number> chunkOffsets = mediaTrack.getChunkOffsets();
        int sampleChunkOffsetSize = 4;
        if (chunkOffsets.isEmpty()) {
            chunkOffsets = mediaTrack.getChunkOffsets64();
            sampleChunkOffsetSize = 8;
        }

        final String boxType = sampleChunkOffsetSize == 8 ? "co64" : "stco";
        beginBox(boxType); // (Sample) Chunk Offset
        {
            writeInt(0); // Version, flags
            writeInt(chunkOffsets.size()); // entry_count
            byte[] bufferChunkOffsets = new byte[chunkOffsets.size() * sampleChunkOffsetSize];

            if (sampleChunkOffsetSize == 4) {
                int destPos = 0;
                for (int i = 0; i < chunkOffsets.size(); i++) {
                    // The sum is computed in long and cast back to int for the 4-byte stco
                    // entries.
                    ByteArrayUtils.putInt((int) (chunkOffsets.get(i).intValue() + offset), bufferChunkOffsets, destPos);
                    destPos += 4;
                }
            } else {
                int destPos = 0;
                for (int i = 0; i < chunkOffsets.size(); i++) {
                    ByteArrayUtils.putLong(chunkOffsets.get(i).longValue() + offset, bufferChunkOffsets, destPos);
                    destPos += 8;
                }
            }
            write(bufferChunkOffsets);
        }
        endBox();
    }

    /**
     * Writes the header and the count, then skips over the table bytes so the size is right. For
     * example, 10 32-bit offsets reserve 40 bytes. The same lists are read again when the table is
     * filled, so they must not change in between.
     */
    private void writeDeferredChunkOffsetsPlaceholder(MediaTrack mediaTrack) throws IOException {
        // Chunk offset table
        List<? extends Number> chunkOffsets = mediaTrack.getChunkOffsets();
        int sampleChunkOffsetSize = 4;
        if (chunkOffsets.isEmpty()) {
            chunkOffsets = mediaTrack.getChunkOffsets64();
            sampleChunkOffsetSize = 8;
        }

        final String boxType = sampleChunkOffsetSize == 8 ? "co64" : "stco";
        beginBox(boxType); // (Sample) Chunk Offset
        {
            writeInt(0); // Version, flags
            writeInt(chunkOffsets.size()); // entry_count

            // Reserve space for the offsets; filled in once the mdat start is known
            long startPosChunkOffsets = getFilePointer();
            pendingChunkOffsets.put(startPosChunkOffsets, mediaTrack);
            seek(startPosChunkOffsets + chunkOffsets.size() * sampleChunkOffsetSize);
        }
        endBox();
    }

    /**
     * Runs from beginMdat once mdatStart is set. It seeks back to each reserved table, writes the
     * shifted offsets, and then returns to the saved pointer so mdat writing continues where it
     * was.
     */
    private void writeDeferredChunkOffsets() throws IOException {
        if (pendingChunkOffsets.size() == 0 || mdatStart < 0) {
            return;
        }
        byte[] bufferChunkOffsets = null;
        long offset;
        long startPosChunkOffsetsNext = getFilePointer();

        for (int i = 0; i < pendingChunkOffsets.size(); i++) {
            long startPosChunkOffsets = pendingChunkOffsets.keyAt(i);
            seek(startPosChunkOffsets);

            MediaTrack mediaTrack = pendingChunkOffsets.valueAt(i);
            offset = mdatStart;

            List<? extends Number> chunkOffsets = mediaTrack.getChunkOffsets();
            int sampleChunkOffsetSize = 4;
            if (chunkOffsets.isEmpty()) {
                chunkOffsets = mediaTrack.getChunkOffsets64();
                sampleChunkOffsetSize = 8;
            }
            // The buffer is reused across tracks and replaced only when a larger table is needed.
            // Only the bytes for this table are written.
            if (bufferChunkOffsets == null || bufferChunkOffsets.length < chunkOffsets.size() * sampleChunkOffsetSize) {
                bufferChunkOffsets = new byte[chunkOffsets.size() * sampleChunkOffsetSize];
            }

            if (sampleChunkOffsetSize == 4) {
                for (int j = 0; j < chunkOffsets.size(); j ++) {
                    ByteArrayUtils.putInt((int) (chunkOffsets.get(j).intValue() + offset), bufferChunkOffsets, j * sampleChunkOffsetSize);
                }
            } else {
                for (int j = 0; j < chunkOffsets.size(); j ++) {
                    ByteArrayUtils.putLong(chunkOffsets.get(j).longValue() + offset, bufferChunkOffsets, j * sampleChunkOffsetSize);
                }
            }

            write(bufferChunkOffsets, 0, chunkOffsets.size() * sampleChunkOffsetSize);
        }
        seek(startPosChunkOffsetsNext);
        // Cleared so each reserved table is filled only once.
        pendingChunkOffsets.clear();
    }

    /**
     * Writes the 3x3 matrix row by row as a, b, u, then c, d, v, then x, y, w. a to d, x and y are
     * 16.16 values and u, v, w are 2.30. 0x00010000 is 1.0, 0xFFFF0000 is -1.0, and 0x40000000 is
     * 1.0 in 2.30. For 90 degrees that gives a = 0, b = 1, c = -1, d = 0.
     */
    private void writeRotationMatrix(int rotationDegrees) throws IOException {
        int lefta, leftb, leftu, leftc, leftd, leftv, leftx, lefty, leftw;
        switch (rotationDegrees) {
            case 0:
                lefta = 0x00010000;
                leftb = 0;
                leftu = 0;
                leftc = 0;
                leftd = 0x00010000;
                leftv = 0;
                leftx = 0;
                lefty = 0;
                leftw = 0x40000000;
                break;
            case 90:
                lefta = 0;
                leftb = 0x00010000;
                leftu = 0;
                leftc = 0xFFFF0000;
                leftd = 0;
                leftv = 0;
                leftx = 0;
                lefty = 0;
                leftw = 0x40000000;
                break;
            case 180:
                lefta = 0xFFFF0000;
                leftb = 0;
                leftu = 0;
                leftc = 0;
                leftd = 0xFFFF0000;
                leftv = 0;
                leftx = 0;
                lefty = 0;
                leftw = 0x40000000;
                break;
            case 270:
                lefta = 0;
                leftb = 0xFFFF0000;
                leftu = 0;
                leftc = 0x00010000;
                leftd = 0;
                leftv = 0;
                leftx = 0;
                lefty = 0;
                leftw = 0x40000000;
                break;
            default:
                // Only these four angles are handled. Any other value reaches here and stops the
                // movie write.
                throw new IOException("Should never reach this unknown rotation");
        }
        writeInt(lefta);
        writeInt(leftb);
        writeInt(leftu);
        writeInt(leftc);
        writeInt(leftd);
        writeInt(leftv);
        writeInt(leftx);
        writeInt(lefty);
        writeInt(leftw);
    }

	/**
	 * Same header layout as beginBox, but the type field holds an integer index. It is closed by
	 * endBox like any other box.
	 */
	private void beginIndexedBox(int id) throws IOException {
        boxStack.push(getFilePointer());
        writeInt(0);
        writeInt(id); // Key index used as the box type
    }

    /**
     * The type is written with writeBytes, so it should be four single-byte chars, as in "url ",
     * to keep the 8-byte header.
     */
    private void beginBox(String boxType) throws IOException {
        boxStack.push(getFilePointer());
        writeInt(0); // Mark boxSize from 4 bytes to zero
        writeBytes(boxType); // u32, big-endian [8-bit]^4
    }

    /**
     * The size counts the header. For example, ftyp opened at 0 with the pointer at 24 gets 24
     * written at offset 0, and then the pointer returns to 24. An empty stack makes this a no-op.
     */
    private void endBox() throws IOException {
        if (boxStack.isEmpty()) {
            return;
        }
        long selfPosition = getFilePointer();
        long boxStartPosition = boxStack.pop();
        seek(boxStartPosition);
        // Cast to int, so any box closed here must be smaller than 2^31 bytes.
        writeInt((int) (selfPosition - boxStartPosition));
        seek(selfPosition);
    }

    /**
     * Maps only AAC audio and AVC video. Every other type returns null, and types that are neither
     * audio nor video are also logged.
     */
    private String mapMimeToCodec(String mime) {
        if (TextUtils.isEmpty(mime)) {
            return null;
        }
        String codec = null;
        if (mime.startsWith("audio/")) {
            if (TextUtils.equals(mime, MediaFormat.MIMETYPE_AUDIO_AAC)) {
                codec = "mp4a";
            }
        } else if (mime.startsWith("video/")) {
            if (TextUtils.equals(mime, MediaFormat.MIMETYPE_VIDEO_AVC)) {
                codec = "avc1";
            }
        } else {
            Logger.warn("mpf", "Track (" + mime + ") other than video/audio/metadata is not supported");
        }
        return codec;
    }
}
