/*
 * Reads an MP4 or QuickTime stream forward, atom by atom, to collect its track sample tables and
 * user metadata. A state machine alternates between reading an atom header and handling its body.
 * Container atoms are pushed on a stack with their absolute end offset, and leaf atoms of known
 * types are read whole and attached to the enclosing container; all other atoms are skipped. When
 * the stream reaches a container's end offset, that container is popped and attached to its
 * parent, and popping moov builds the tracks and stops parsing. Each open call resets the results
 * and closes the stream afterwards, whether parsing succeeded or failed.
 */
package com.pelvalix.recorder.media.mp4;

import com.pelvalix.recorder.media.mp4.box.AtomTypes;
import com.pelvalix.recorder.media.mp4.box.ByteReader;
import com.pelvalix.recorder.media.mp4.box.FourCc;
import com.pelvalix.recorder.media.mp4.box.Mp4Track;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * MP4文件解析类
 */
public class Mp4Parser {

    /**
     * Brands that readFileType accepts in the compatible-brand list; isKnownBrand also accepts any
     * brand whose top three bytes equal FourCc.toInt("3gp").
     */
    private static final int[] KNOWN_BRANDS = {
            FourCc.toInt("isom"), FourCc.toInt("iso2"), FourCc.toInt("avc1"), FourCc.toInt("hvc1"),
            FourCc.toInt("hev1"),
            FourCc.toInt("mp41"), FourCc.toInt("mp42"), FourCc.toInt("3g2a"), FourCc.toInt("3g2b"), FourCc.toInt("3gr6"),
            FourCc.toInt("3gs6"), FourCc.toInt("3ge6"), FourCc.toInt("3gg6"),
            FourCc.toInt("M4V "), FourCc.toInt("M4A "), FourCc.toInt("f4v "), FourCc.toInt("kddi"), FourCc.toInt("M4VP"),
            FourCc.toInt("qt  "),
            FourCc.toInt("MSNV")
    };

    private static final int QT_BRAND = FourCc.toInt("qt  ");
    private InputStream input;
    /**
     * Absolute stream position, used to turn atom sizes into end offsets.
     */
    private long bytesRead;

    private StringBuilder debugLog;

    /**
     * Sixteen bytes: eight for the size and type, plus eight more for a 64-bit size.
     */
    private ByteReader headerBuffer = new ByteReader(16);
    /**
     * Open containers; the size field of each Atom holds its absolute end offset, not its length.
     */
    private Stack<AtomTypes.AtomId.Atom> atomStack = new Stack<>();
    private Mp4Track[] tracks;
    private Map<String, String> metadata;
    private boolean hasQuickTimeBrand;
    /**
     * Smallest first-sample offset among the kept tracks, or Long.MAX_VALUE if none was kept.
     */
    private long firstTrackOffset;

    private int parseState;
    private int atomType;
    /**
     * Total atom length including its header.
     */
    private long atomSize;
    /**
     * Zero means the next header has not been read yet.
     */
    private int headerSize;
    private ByteReader atomData;

    /**
     * Open FileDescriptor for mp4 parsing.
     *
     * @param fd FileDescriptor
     */
    public synchronized void open(FileDescriptor fd) throws Mp4ParseException {
        input = new FileInputStream(fd);
        parse();
    }

    /**
     * Open file for mp4 parsing.
     *
     * @param filePath Mp4 File path.
     */
    public synchronized void open(String filePath) throws Mp4ParseException {
        try {
            input = new FileInputStream(filePath);
        } catch (FileNotFoundException e) {
            throw new Mp4ParseException("File " + filePath + " not found.", e);
        }
        parse();
    }

    /**
     * Clears every result field first, so a failed second open cannot expose tracks from the
     * previous file.
     */
    private void parse() throws Mp4ParseException {
        try {
            headerBuffer.setPosition(0);
            atomStack.clear();
            bytesRead = 0;
            tracks = null;
            metadata = null;
            hasQuickTimeBrand = false;
            firstTrackOffset = 0;

            resetState();

            boolean continueParsing = true;
            // The loop ends when a header read meets the end of the stream, or when the moov atom
            // has been handled.
            while (continueParsing) {
                switch (parseState) {
                    case ParseState.PARSE_ATOM_HEADER:
                        continueParsing = parseAtomHeader();
                        break;

                    case ParseState.PARSE_ATOM_DATA:
                        processLeafAtom();
                        break;

                    case ParseState.FINISHED:
                        continueParsing = false;
                        break;

                    default:
                        continueParsing = false;
                }
            }
        } catch (Exception e) {
            // Also wraps the NullPointerException from buildTracks and the RuntimeException from
            // readBytes, tagged with the atom type being handled at the time.
            throw new Mp4ParseException("Parse mp4 file error when parsing atom " + atomType + " " + AtomTypes.AtomId.typeName(atomType), e);
        } finally {
            cleanup();
        }
    }

    public Mp4Track getVideoTrack() {
        if (tracks != null) {
            for (Mp4Track track : tracks) {
                if (track.type == Mp4Track.TYPE_VIDEO) {
                    return track;
                }
            }
        }
        return null;
    }

    public Mp4Track getAudioTrack() {
        if (tracks != null) {
            for (Mp4Track track : tracks) {
                if (track.type == Mp4Track.TYPE_AUDIO) {
                    return track;
                }
            }
        }
        return null;
    }

    private void closeInput() {
        if (input != null) {
            try {
                input.close();
                input = null;
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    private void cleanup() {
        closeInput();

        // We have no further use for these nodes after parsing. Discard them for memory.
        atomStack.clear();
    }

    private void resetState() {
        parseState = ParseState.PARSE_ATOM_HEADER;
        headerSize = 0;
    }

    private boolean parseAtomHeader() throws Mp4ParseException {

        if (headerSize == 0) {
            // A clean end of the stream at an atom boundary returns false; a partial header is
            // treated the same way.
            if (!readBytes(headerBuffer.bytes, 0, 8)) {
                return false;
            }
            headerSize = 8;
            headerBuffer.setPosition(0);
            atomSize = headerBuffer.readUnsignedInt();
            atomType = headerBuffer.readInt();
        }

        // Size 1 means a 64-bit size follows the type, and readLong continues from position 8,
        // which the earlier reads reached.
        if (atomSize == 1) {
            if (!readBytes(headerBuffer.bytes, headerSize, 8)) {
                throw new Mp4ParseException("Unexpected end of file.");
            }
            headerSize += 8;
            atomSize = headerBuffer.readLong();
            if (debugLog != null) {
                debugLog.append("64bit_");
            }
        }

        if (debugLog != null) {
            debugLog.append(AtomTypes.AtomId.typeName(atomType)).append("_");
        }

        if (isContainerAtom(atomType)) {
            // bytesRead now points just past the header. For example, moov at offset 32 with size
            // 1000 gives 40 + 1000 - 8 = 1032.
            long size = bytesRead + atomSize - headerSize;
            atomStack.add(new AtomTypes.AtomId.Atom(atomType, size));
            // An empty container ends at its own header, so it must be popped now, since no child
            // will trigger the pop.
            if (atomSize == headerSize) {
                popContainersAt(size);
            } else {
                resetState();
            }
        } else if (isLeafAtom(atomType)) {
            // The whole atom must fit in one int-sized array and cannot be shorter than its
            // header.
            if (atomSize < headerSize || atomSize > Integer.MAX_VALUE) {
                throw new Mp4ParseException("Invalid atom size " + atomSize + ".");
            }
            atomData = new ByteReader((int) atomSize);
            // The body is later written at headerSize, so the atom keeps its file layout from byte
            // 0; with a 64-bit header, bytes 8 to 15 stay zero.
            System.arraycopy(headerBuffer.bytes, 0, atomData.bytes, 0, 8);
            parseState = ParseState.PARSE_ATOM_DATA;
        } else {
            // A null atomData tells processLeafAtom to skip the body.
            atomData = null;
            parseState = ParseState.PARSE_ATOM_DATA;
        }

        return true;
    }

    private void processLeafAtom() throws Mp4ParseException {

        long atomDataSize = atomSize - headerSize;
        // This is computed before reading, because reading advances bytesRead.
        long atomEndOffset = bytesRead + atomDataSize;

        if (atomData != null) {
            if (!readBytes(atomData.bytes, headerSize, (int) atomDataSize)) {
                throw new Mp4ParseException("Unexpected end of file.");
            }
            // ftyp is only validated, not stored; other leaf atoms outside any container are
            // dropped.
            if (atomType == AtomTypes.AtomId.FTYP) {
                if (!readFileType(atomData)) {
                    throw new Mp4ParseException("Not a valid mp4 file.");
                }
            } else if (!atomStack.isEmpty()) {
                atomStack.peek().addData(new AtomTypes.AtomId.AtomData(atomType, atomData));
            }
        } else {
            // bytesRead grows by what skip actually returned.
            skipBytes(atomDataSize);
        }

        popContainersAt(atomEndOffset);
    }

    /**
     * Nested containers can end at the same byte, so every one ending there is popped, for example
     * stbl, minf, mdia and trak after a final stco. moov is not attached to a parent: it becomes
     * the track list, the stack is cleared, and the state switches to FINISHED.
     */
    private void popContainersAt(long atomEndOffset) throws Mp4ParseException {
        while (!atomStack.isEmpty() && atomStack.peek().size == atomEndOffset) {
            AtomTypes.AtomId.Atom atom = atomStack.pop();
            if (atom.type == AtomTypes.AtomId.MOOV) {
                buildTracks(atom);

                atomStack.clear();
                parseState = ParseState.FINISHED;
            } else if (!atomStack.isEmpty()) {
                atomStack.peek().addChild(atom);
            }
        }

        // Otherwise the next header is read.
        if (parseState != ParseState.FINISHED) {
            resetState();
        }
    }

    /**
     * The major brand sits at byte 8, after the header, and the four-byte minor version follows
     * it. If the major brand is not qt, only the compatible brands decide validity; one known
     * brand is enough.
     */
    private boolean readFileType(ByteReader fileTypeData) {
        fileTypeData.setPosition(8);
        int majorBrand = fileTypeData.readInt();
        boolean validBrandFound;
        if (majorBrand == QT_BRAND) {
            hasQuickTimeBrand = true;
            validBrandFound = true;
        } else {
            fileTypeData.skipBytes(4);
            validBrandFound = false;
            // Scan the compatible brands; stop early only once the QuickTime brand is seen.
            while (fileTypeData.bytesLeft() > 0) {
                int compatibleBrand = fileTypeData.readInt();
                if (!isKnownBrand(compatibleBrand)) {
                    continue;
                }
                if (compatibleBrand == QT_BRAND) {
                    hasQuickTimeBrand = true;
                    validBrandFound = true;
                    break;
                }
                validBrandFound = true;
            }
        }
        return validBrandFound;
    }

    private static boolean isKnownBrand(int brand) {
        // The shift drops the fourth byte, so any value in that last position matches.
        if (brand >>> 8 == FourCc.toInt("3gp")) {
            return true;
        }
        for (int knownBrand : KNOWN_BRANDS) {
            if (knownBrand == brand) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each trak becomes a track built from its tkhd; tracks that createTrack rejects, or that have
     * no samples, are dropped. When several udta children exist, the last one's metadata wins.
     */
    private void buildTracks(AtomTypes.AtomId.Atom moovAtom) throws NullPointerException {
        List<Mp4Track> trackList = new ArrayList<Mp4Track>();

        long firstOffset = Long.MAX_VALUE;

        for (int i = 0; i < moovAtom.children.size(); i++) {
            AtomTypes.AtomId.Atom child = moovAtom.children.get(i);
            if (child.type == AtomTypes.AtomId.UDTA) {
                metadata = AtomTypes.parseMetadata(child);
            } else if (child.type == AtomTypes.AtomId.TRAK) {
                ByteReader tkhdData = child.getData(AtomTypes.AtomId.TKHD);
                Mp4Track track = AtomTypes.createTrack(child, tkhdData, hasQuickTimeBrand);
                if (track != null) {
                    AtomTypes.AtomId.Atom mdiaAtom = child.getChild(AtomTypes.AtomId.MDIA);
                    if (mdiaAtom == null) {
                        // A trak missing mdia or minf aborts the whole parse, because parse wraps
                        // this exception.
                        throw new NullPointerException("mdiaAtom is null");
                    }
                    AtomTypes.AtomId.Atom minfAtom = mdiaAtom.getChild(AtomTypes.AtomId.MINF);
                    if (minfAtom == null) {
                        throw new NullPointerException("minfAtom is null");
                    }
                    AtomTypes.AtomId.Atom stbl = minfAtom.getChild(AtomTypes.AtomId.STBL);
                    Mp4Track.SampleBatch sampleBatch = AtomTypes.parseSampleTable(track, stbl);

                    if (sampleBatch.sampleCount != 0) {
                        if (track.duration > 0) {
                            // 8L keeps the multiplication in long. For example, 1000000 bytes with
                            // duration 8000000 gives 1000000 * 8 * 1000000 / 8000000 = 1000000.
                            track.format.bitrate = (int) (sampleBatch.totalSize * 8L * 1000000L / track.duration);
                        }
                        track.sampleBatch = sampleBatch;
                        trackList.add(track);

                        // Determine first track data offset.
                        long firstSampleOffset = sampleBatch.offsets[0];
                        // offsets[0] is the first sample's file offset, and the minimum across
                        // tracks is taken.
                        if (firstSampleOffset < firstOffset) {
                            firstOffset = firstSampleOffset;
                        }

                    }
                }
            }
        }

        // An empty array when no track qualified; both getters then return null.
        tracks = trackList.toArray(new Mp4Track[0]);
        firstTrackOffset = firstOffset;
    }

    private boolean skipBytes(long bytes) {
        // Zero or negative counts skip nothing and report success.
        if (bytes <= 0) {
            return true;
        }
        try {
            addBytesRead(input.skip(bytes));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * read may return fewer bytes than asked for, so it is repeated until count is reached. It
     * returns false on an early end of stream, and an IOException is rethrown unchecked for parse
     * to wrap.
     */
    private boolean readBytes(byte[] buffer, int offset, int count) {

        try {
            int total = 0;
            while (total < count) {
                int size = input.read(buffer, offset + total, count - total);
                if (size == -1) {
                    break;
                }
                addBytesRead(size);
                total += size;
            }
            if (total == count) {
                return true;
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return false;
    }

    private static boolean isLeafAtom(int type) {
        return type == AtomTypes.AtomId.MDHD || type == AtomTypes.AtomId.TKHD || type == AtomTypes.AtomId.HDLR
                || type == AtomTypes.AtomId.VMHD || type == AtomTypes.AtomId.SMHD || type == AtomTypes.AtomId.HMHD
                || type == AtomTypes.AtomId.NMHD || type == AtomTypes.AtomId.STSD || type == AtomTypes.AtomId.STTS
                || type == AtomTypes.AtomId.STSS || type == AtomTypes.AtomId.STSC || type == AtomTypes.AtomId.STSZ
                || type == AtomTypes.AtomId.STCO || type == AtomTypes.AtomId.FTYP || type == AtomTypes.AtomId.CO64
                || type == AtomTypes.AtomId.ELST;
    }

    private static boolean isContainerAtom(int type) {
        return type == AtomTypes.AtomId.MOOV || type == AtomTypes.AtomId.TRAK || type == AtomTypes.AtomId.MDIA
                || type == AtomTypes.AtomId.MINF || type == AtomTypes.AtomId.STBL || type == AtomTypes.AtomId.META
                || type == AtomTypes.AtomId.UDTA || type == AtomTypes.AtomId.EDTS || type == AtomTypes.AtomId.DINF
                ;
    }

    private void addBytesRead(long readBytes) {
        // Guards against the end-of-stream marker being added as a negative count.
        if (readBytes != -1) {
            this.bytesRead += readBytes;
        }
    }

    private static abstract class ParseState {

        public static final int PARSE_ATOM_HEADER = 1;
        public static final int PARSE_ATOM_DATA = 2;
        public static final int FINISHED = 3;
    }

    /**
     * Extends IOException, so callers can handle it together with other I/O failures.
     */
    public static class Mp4ParseException extends IOException {

        public Mp4ParseException() {
            super();
        }

        public Mp4ParseException(String message) {
            super(message);
        }

        public Mp4ParseException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
