/*
 * Rebuilds sample tables for a video track and an optional audio track from an MP4 file whose moov
 * box is missing or unusable, working on a background thread. ParseTask first walks the top-level
 * boxes with readAtoms, recording each one in a SampleIndex and noting where the mdat payload
 * starts and how long it is. Once mdat is found, it fills the tracks from the first source that
 * yields samples: the cached sample entries, then the file's own sample table read through
 * Mp4Parser, and last a byte scan of mdat followed by adjustDurations. Tracks left with no samples
 * are dropped. The listener then receives either an error, or the remaining tracks together with
 * the box index.
 */
package com.pelvalix.recorder.media.mp4repair;

import android.media.MediaFormat;

import com.pelvalix.recorder.media.mp4.Mp4Parser;
import com.pelvalix.recorder.media.mp4.box.AtomTypes.AtomId;
import com.pelvalix.recorder.media.mp4.box.ByteReader;
import com.pelvalix.recorder.media.mp4.box.Mp4Track;
import com.pelvalix.recorder.media.mp42.writer.cache.SampleSource;
import com.pelvalix.recorder.media.mp4repair.track.AacTrack;
import com.pelvalix.recorder.media.mp4repair.track.AvcTrack;
import com.pelvalix.recorder.media.mp4repair.track.SampleTrack;
import com.pelvalix.recorder.media.mp4repair.util.RepairException;
import com.pelvalix.recorder.media.mp4repair.util.SampleIndex;
import com.pelvalix.recorder.media.mp4repair.util.SeekableFileReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static com.pelvalix.recorder.media.util.Logger.debug;

class BrokenMp4Parser {

    private class ParseTask implements Runnable {

        private SeekableFileReader reader;
        /**
         * Gets one entry per top-level box, keyed by box type; Mp4Muxer later looks up ftyp and
         * mdat here.
         */
        private SampleIndex boxIndex = new SampleIndex();
        private String path;
        private int atomType;
        private long atomSize;
        private ParseListener listener;
        private ByteReader buffer;
        /** 当前atom已读取的头部大小 */
        private int headerSize;
        /**
         * True when the current box carries a 64-bit extended size after its 8-byte header.
         */
        private boolean largeSize;
        /**
         * Stays true unless mdat used a 64-bit size; the same flag is handed to every track and
         * stored in the index.
         */
        private boolean sync = true;
        /**
         * File position just past the mdat header; the rebuild scan starts here and each track's
         * start offset is set from it.
         */
        private long mdatOffset = 0;
        private long mdatSize = 0;
        List<SampleTrack> tracks = new ArrayList<>(2);
        /**
         * Cleared from another thread by cancel. Only the box walk and the mdat scan check it, so
         * run still ends and reports whatever it has gathered.
         */
        private volatile boolean running = true;
        /**
         * Starts at -1 so that the first report, 0, goes through; repeated values are dropped.
         */
        private int lastProgress = -1;
        private SampleSource sampleSource;

        ParseTask(String path, MediaFormat audioFormat, MediaFormat videoFormat, SampleSource sampleSource, ParseListener listener) throws IOException {
            this.path = path;
            // Opening the file may throw IOException, which parse passes to the listener on the
            // caller's thread.
            this.reader = new SeekableFileReader(path);
            this.buffer = new ByteReader(16);
            this.buffer.setPosition(0);
            this.headerSize = 0;
            this.largeSize = false;
            this.listener = listener;
            this.sampleSource = sampleSource;
            // The video track is always created; the audio track is created only with a format, so
            // tracks holds one or two entries with video first.
            tracks.add(new AvcTrack(1, videoFormat));
            if (audioFormat != null) {
                tracks.add(new AacTrack(2, audioFormat));
            }
        }

        void cancel() {
            running = false;
        }

        @Override
        public void run() {
            try {
                reportProgress(0);
                readAtoms();
                SampleIndex.Entry entry = boxIndex.getEntry(AtomId.MDAT);
                if (entry != null) {
                    for (SampleTrack track : tracks) {
                        // The offset width is set before any table is filled; it comes from
                        // whether mdat used a 32-bit size.
                        track.setUseIntOffsets(sync);
                    }
                    if (loadFromMoovCache()) {
                        // 有缓存
                        debug("bmp", "got sample table from the moov cache of the broken video.");
                        reportMode(ParseMode.PARSE_FROM_MOOV_CACHE);
                    } else if (parseFromFile(path)) {
                        // 从原文件中读到了样本表
                        debug("bmp", "got sample table from the broken video.");
                        reportMode(ParseMode.PARSE_FROM_BROKEN_VIDEO);
                    } else {
                        // 重新扫描mdat构建样本表
                        debug("bmp", "build sample table from the broken video.");
                        reportMode(ParseMode.REBUILD);
                        copyMdatSamples();
                        adjustDurations();
                    }
                    // Walks backwards so removals don't shift the indexes still to visit. An
                    // example of a track that gets dropped is audio when the cache held only video
                    // entries.
                    for (int i = tracks.size() - 1; i >= 0; i--) {
                        if (tracks.get(i).getSampleSizes().isEmpty()) {
                            tracks.remove(i);
                        }
                    }
                    // With no tracks left, the error carries mdat's payload offset and the file
                    // length.
                    finish(tracks.isEmpty() ? new RepairException("Repair mp4 file error, " + "empty data, " + mdatOffset + " " + reader.getLength()) : null);
                } else {
                    finish(new RepairException("No mdat box found!!"));
                }
            } catch (Exception e) {
                // atomType holds the last header read, so the message names that box, even when
                // the failure came after the walk.
                finish(new RepairException("Repair mp4 file error when parsing atom " + atomType + " " + AtomId.typeName(atomType), e));
            } finally {
                // Runs after the listener has already been told the result.
                reader.close();
            }
        }

        /**
         * onComplete receives either the error with null tracks and index, or no error with both.
         */
        private void finish(Exception e) {
            if (listener != null) {
                if (e != null) {
                    listener.onComplete(BrokenMp4Parser.this, e, null, null);
                } else {
                    listener.onComplete(BrokenMp4Parser.this, null, tracks, boxIndex);
                }
            }
        }

        private void reportProgress(int progress) {
            if (lastProgress != progress) {
                lastProgress = progress;
                if (listener != null) {
                    listener.onProgress(BrokenMp4Parser.this, progress);
                }
            }
        }

        private void reportMode(ParseMode mode) {
            if (listener != null) {
                listener.onModeChanged(mode);
            }
        }

        /**
         * Each pass reads a header, clamps the payload to what the file still holds, records the
         * box, and skips its payload. For example, atomSize 0 (a box running to end of file) gives
         * -8 and is clamped to the remaining bytes; a truncated mdat that declares 5000000 bytes
         * with 3000000 left gets 3000000.
         */
        private void readAtoms() {
            while (running) {
                if (!readAtomHeader()) { // 如果到末尾了就结束
                    break;
                }
                long size = atomSize - headerSize;
                long length = reader.getLength() - reader.getPosition();
                if (size > length || size <= 0) {
                    size = length;
                }
                // Position is already past the header, so subtracting headerSize records the box's
                // first byte.
                boxIndex.addEntry(atomType, reader.getPosition() - headerSize, headerSize, size);

                if (atomType == AtomId.MDAT) {
                    sync = !largeSize;
                    boxIndex.setSorted(sync);
                    mdatOffset = reader.getPosition();
                    mdatSize = size;
                }
                reader.skip(size);
                // Resetting headerSize makes readAtomHeader read a fresh 8-byte header on the next
                // pass.
                headerSize = 0;
            }
        }

        private void copyMdatSamples() {
            long dataSize = mdatSize;
            copySamples(tracks, dataSize);
        }

        /**
         * 音频时长大于画面时长时，将画面的帧均匀分布到音频时长上
         */
        private void adjustDurations() {
            SampleTrack aTrack = null, vTrack = null;
            for (SampleTrack t : tracks) {
                if (t.isAudio()) {
                    aTrack = t;
                } else {
                    vTrack = t;
                }
            }
            if (aTrack != null && vTrack != null) {
                // Needs at least 2 video samples, because the split below divides by count - 1.
                if (aTrack.getTrackDurationUs(-1) > vTrack.getTrackDurationUs(-1) && vTrack.getSampleSizes().size() > 1) {
                    long totaltime = aTrack.getTrackDurationUs(-1);
                    vTrack.getTimeToSampleEntries().clear();
                    //第一个样本时长为0，其余样本均分总时长
                    vTrack.getTimeToSampleEntries().add(new int[]{1, 0});
                    // Example: 10000000 us of audio, 301 video samples and timescale 90000 give
                    // 10000000/300 = 33333 us, then (33333*90000 + 500000)/1000000 = 3000 ticks,
                    // rounded; the result is entries {1,0} and {300,3000}.
                    vTrack.getTimeToSampleEntries().add(new int[]{vTrack.getSampleSizes().size() - 1,
                            (int) (((totaltime / (vTrack.getSampleSizes().size() - 1)) * vTrack.getTimescale() + 500000) / 1000000)});
                    vTrack.setMaxTimeUs(totaltime);
                }
            }
        }

        /**
         * 关于BMFF文件格式，可以参考以下文档
         * ISO/IEC 14496-12
         * @return true if there is a atom found, false otherwise
         * */
        private boolean readAtomHeader() {
            // headerSize 0 means no bytes of the current header have been read yet; a read of 0 or
            // less is treated as end of file.
            if (headerSize == 0) {
                if (reader.read(buffer.bytes, 0, 8) > 0) {//从当前位置读取数据，偏移量为0,读取长度为8
                    headerSize = 8;
                    buffer.setPosition(0);
                    // The 32-bit size counts from the box's first byte, header included, and the
                    // 4-byte type code follows it.
                    atomSize = buffer.readUnsignedInt();
                    atomType = buffer.readInt();
                    largeSize = false;
                } else {
                    return false;
                }
            }
            // Size 1 means a 64-bit size follows, read into bytes 8 to 15 of the 16-byte buffer;
            // the two 4-byte reads have already moved the buffer to position 8.
            if (atomSize == 1) {
                reader.read(buffer.bytes, 8, 8);
                headerSize += 8;
                atomSize = buffer.readLong();
                largeSize = true;
            }
            debug("bmp", "atom: " + AtomId.typeName(atomType));
            return true;
        }

        /**
         * Scans mdat sample by sample and appends each sample to the track that recognises its
         * leading bytes, stopping at dataSize, at cancel, at end of file, or at data no track
         * accepts.
         */
        private void copySamples(List<SampleTrack> list, long dataSize) {
            reader.seek(mdatOffset);
            // With no known mdat size, the scan runs to end of file.
            if (dataSize <= 0) {
                dataSize = reader.getLength() - mdatOffset;
            }
            for (SampleTrack t : list) {
                t.setStartOffsetUs(mdatOffset);
            }
            long trackSize = 0;
            byte[] sampleType = new byte[6];
            while (running && trackSize < dataSize) {
                if (listener != null) {
                    // The scan covers progress 20 to 100; halfway through the file this gives 20 +
                    // 40 = 60.
                    reportProgress(20 + (int) (reader.getPosition() * 80.0 / reader.getLength()));
                }
                // The 6 bytes are peeked, not consumed, so the chosen track reads the sample from
                // its first byte.
                if (reader.peek(sampleType, 0, 6) > 0) {
                    // Caps each sample read at 800000 bytes or the rest of mdat, whichever is
                    // smaller.
                    int reads = (int) Math.min(dataSize - trackSize, 800000);
                    boolean read = false;
                    // Tracks are tried in list order, video first; the first one that accepts the
                    // prefix and reads more than 0 bytes takes the sample.
                    for (SampleTrack t : list) {
                        if (t.isValidSample(sampleType)) {
                            long size = t.readSample(reader, reads);
                            if (size > 0) {
                                read = true;
                                trackSize += size;
                                break;
                            }
                        }
                    }
                    // Samples read so far are kept; only the scan stops.
                    if (!read) {
                        debug("bmp", "Reach an unexpected end in " + reader.getPosition() + "/" + reader.getLength() + ".");
                        break;
                    }
                } else {
                    break;
                }
            }
            // The scan's share of progress ends here, also when the last sample ends mdat exactly.
            reportProgress(100);
            debug("bmp", "Seek to the end of mdat atom.");
            // Leaves the reader at the end of mdat wherever the scan stopped.
            reader.seek(mdatOffset + dataSize);
            debug("bmp", "oooooooooooooooooo " + mdatOffset + " " + reader.getLength());
        }

        /**
         * Each track takes cached entries only if its list is non-empty. The method returns true
         * if either track got entries, so the other track may stay empty and be dropped in run.
         */
        private boolean loadFromMoovCache() {
            SampleSource source = sampleSource;
            boolean hasFrames = false;
            if (source != null && source.isValid()) {
                List<SampleSource.SampleEntry> aFrames = source.getAudioSampleEntries();
                List<SampleSource.SampleEntry> vFrames = source.getVideoSampleEntries();
                SampleTrack aTrack = null, vTrack = null;
                for (SampleTrack t : tracks) {
                    if (t.isAudio()) {
                        aTrack = t;
                    } else if (!t.isAudio()) {
                        vTrack = t;
                    }
                }
                if (aTrack != null && !aFrames.isEmpty()) {
                    aTrack.setSampleEntries(aFrames);
                    hasFrames = true;
                }
                if (vTrack != null && !vFrames.isEmpty()) {
                    vTrack.setSampleEntries(vFrames);
                    hasFrames = true;
                }
            }
            return hasFrames;
        }

        /**
         *
         * @param path the file path
         * @return true if a sample table was found in the file, false otherwise
         */
        private boolean parseFromFile(String path) {
            boolean hasFrames = false;
            try {
                Mp4Parser parser = new Mp4Parser();
                parser.open(path);
                SampleTrack aTrack = null, vTrack = null;
                for (SampleTrack t : tracks) {
                    t.setStartOffsetUs(mdatOffset);
                    if (t.isAudio()) {
                        aTrack = t;
                    } else if (!t.isAudio()) {
                        vTrack = t;
                    }
                }
                reportProgress(10);
                if (aTrack != null) {
                    Mp4Track track = parser.getAudioTrack();
                    if (track != null) {
                        MediaFormat f = aTrack.getFormat();
                        // A channel count or sample rate that differs from the given format
                        // rejects the file's table outright, video included, so the caller falls
                        // through to the rebuild.
                        if (f.getInteger(MediaFormat.KEY_CHANNEL_COUNT) != track.format.channelCount ||
                                f.getInteger(MediaFormat.KEY_SAMPLE_RATE) != track.format.sampleRate){
                            return false;
                        }
                        if (track.sampleBatch.sampleCount > 0) {
                            aTrack.setSampleData(track.sampleBatch);
                            hasFrames = true;
                        }
                    }
                }
                reportProgress(15);
                if (vTrack != null) {
                    Mp4Track track = parser.getVideoTrack();
                    // A video table with no samples leaves hasFrames as the audio branch set it.
                    if (track != null && track.sampleBatch.sampleCount > 0) {
                        vTrack.setSampleData(track.sampleBatch);
                        hasFrames = true;
                    }
                }
            } catch (Exception e) {
                return false;
            } finally {
                reportProgress(20);
            }
            return hasFrames;
        }
    }

    private ParseTask task;

    /**
     * Any running task is cancelled but not waited for, and the new one runs on the thread
     * "brokenMp4Parse".
     */
    public void parse(String src, MediaFormat aFormat, MediaFormat vFormat, SampleSource source, ParseListener listener) {
        try {
            if (task != null) {
                task.cancel();
            }
            task = new ParseTask(src, aFormat, vFormat, source, listener);
            new Thread(task, "brokenMp4Parse").start();
        } catch (IOException e) {
            if (listener != null) {
                listener.onComplete(this, e, null, null);
            }
        }
    }

    public void cancel() {
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Callbacks come from the parse thread, except the open-failure onComplete from parse.
     */
    public interface ParseListener {
        void onProgress(BrokenMp4Parser p, int percent);
        void onComplete(BrokenMp4Parser p, Exception e, List<SampleTrack> tracks, SampleIndex boxIndex);
        void onModeChanged(ParseMode mode);
    }

    /**
     * Reported once per run after mdat is found: REBUILD before the scan starts, the other two
     * after their table has loaded.
     */
    public enum ParseMode{
        PARSE_FROM_MOOV_CACHE,
        PARSE_FROM_BROKEN_VIDEO,
        REBUILD
    }
}
