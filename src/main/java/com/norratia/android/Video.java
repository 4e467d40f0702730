package com.norratia.android;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;

// Hold all the information about a video that has been recorded via Norratia.
public class Video {
    
    // Muxing components.
    // MediaMuxer is used when the platform provides it.
    private MediaMuxer muxer;
    private VideoWriter writer;
    // Otherwise the raw streams are muxed into an MP4 file afterwards.
    private Container mp4Container;
    private H264TrackImpl videoTrackSource;
    private AACTrackImpl audioTrackSource;
    private Movie movieContainer;
    
    // Streams for bundling raw video/audio frames in order to mux later.
    private BufferedOutputStream videoStream;
    private BufferedOutputStream audioStream;
    private FileOutputStream mp4Stream;
    private FileChannel mp4Channel;
    private int videoTrackIndex;
    private int audioTrackIndex;
    private boolean hasAudio;
    
    // Synchronize the multiple asynchronous sources of writing.
    private Object lock = new Object();
    boolean failed;
    private boolean started;
    /**
     * Volatile because the background mux thread sets it while other threads read it.
     */
    volatile boolean finished;
    
    public VideoUploadStatus uploadStatus; // upload status of the video
    String shareTitle;
    String youtubeDescription;            // the video description when sharing to YouTube
    String facebookDescription;           // the video description when sharing to Facebook
    String twitterDescription;            // the video description when sharing to Twitter
    String youtubeKeywords;               // the keywords when sharing to YouTube
    
    String level;                         // user-set level to attach to the video
    double score;                         // user-set score for the level or overall game
    
    // Further string fields.
    String addedAt;
    String appId;
    String videoId;
    String videoBucketName;
    String thumbnailUrl;
    String thumbnailBucketName;
    String videoUrl;
    String appName;
    
    // Upload progress state.
    public String uploadId;
    public int uploadRetryCount;
    public String[] etags;
    public int uploadedPart;
    public boolean thumbnailUploaded;
    public boolean videoUploaded;
    
    JSONObject metadata;                  // metadata to associate with the video in developer-defined key/value pairs
    double duration;                      // duration in seconds (set externally)
    
    // An object that can listen to changes in the video's status.
    VideoStatusListener statusListener;
    
    // Unique id for this video.
    String sessionId;
    
    // An enum type for the different statuses a video can be in.
    public enum VideoUploadStatus {
        KC_UPLOAD_READY,
        KC_UPLOAD_STARTED,
        KC_UPLOAD_S3_CREDENTIALS,
        KC_UPLOAD_S3_THUMBNAIL,
        KC_UPLOAD_S3_UPLOADED,
        KC_UPLOAD_POST_S3_POST,
        KC_UPLOAD_COMPLETED
    }
    
    /**
     * Replaces all metadata at once. Invalid JSON throws before the assignment, so the old
     * metadata stays.
     */
    public void setMetadataDict(String dict) throws JSONException {
        metadata = new JSONObject(dict);
    }
    
    public void setMetadata(String key, long value) throws JSONException {
        metadata.put(key, value);
    }
    
    public void setMetadata(String key, int value) throws JSONException {
        metadata.put(key, value);
    }
    
    public void setMetadata(String key, double value) throws JSONException {
        metadata.put(key, value);
    }
    
    public void setMetadata(String key, String value) throws JSONException {
        metadata.put(key, value);
    }
    
    public void setMetadata(String key, boolean value) throws JSONException {
        metadata.put(key, value);
    }
    
    public void setYoutubeDescription(String description) {
        youtubeDescription = description;
    }
    
    public void setYoutubeKeywords(String keywords) {
        youtubeKeywords = keywords;
    }
    
    public void setFacebookDescription(String description) {
        facebookDescription = description;
    }
    
    public void setTwitterDescription(String description) {
        twitterDescription = description;
    }
    
    public void setLevel(String currentLevel) {
        level = currentLevel;
    }
    
    public void setScore(double currentScore) {
        score = currentScore;
    }
    
    /**
     * These getters throw JSONException when the key is missing or its value cannot be converted.
     */
    public int getMetadataInt(String key) throws JSONException {
        return metadata.getInt(key);
    }
    
    public long getMetadataLong(String key) throws JSONException {
        return metadata.getLong(key);
    }
    
    public double getMetadataDouble(String key) throws JSONException {
        return metadata.getDouble(key);
    }
    
    public String getMetadataString(String key) throws JSONException {
        return metadata.getString(key);
    }
    
    public boolean getMetadataBoolean(String key) throws JSONException {
        return metadata.getBoolean(key);
    }
    
    public String getYoutubeDescription() {
        return youtubeDescription;
    }
    
    public String getYoutubeKeywords() {
        return youtubeKeywords;
    }
    
    public String getFacebookDescription() {
        return facebookDescription;
    }
    
    public String getTwitterDescription() {
        return twitterDescription;
    }
    
    public String getLevel() {
        return level;
    }
    
    public double getScore() {
        return score;
    }
    
    // Generates a crude random id.
    private static String randomId() {
        String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        int seed = (int) new Date().getTime();
        Random r = new Random(seed);
        String s = "";
        int n = alphabet.length();
        for (int i = 0; i < 16; i++) {
            // nextInt may be negative and % keeps the sign, so adding n and taking % again maps
            // into 0..61. Example: -70 % 62 = -8, then (-8 + 62) % 62 = 54.
            int index = ((r.nextInt() % n) + n) % n;
            s += alphabet.substring(index, index + 1); 
        }
        return s;
    }

    // A package-private constructor to initialize the data in the class.
    Video(VideoWriter muxerWriter) {
        
        // Initialize values.
        writer = muxerWriter;
        // Must be set before getVideoDirectory is called, since every path is built from
        // sessionId.
        sessionId = randomId();
        String path = getVideoDirectory();
        File storageDirectory = new File(path);
        // mkdir creates only the last level, so the base directory has to exist already.
        storageDirectory.mkdir();

        uploadedPart = 0;
        uploadStatus = VideoUploadStatus.KC_UPLOAD_READY;
        uploadId = null;
        uploadRetryCount = 0;
        
        writer.setVideo(this);

        metadata = new JSONObject();
        youtubeDescription = "Check out my awesome gameplay.";
        facebookDescription = "Check out my awesome gameplay.";
        twitterDescription = "Check out my awesome gameplay.";
        youtubeKeywords = "Mobile Games, Recording, Norratia, Android";
        
        // Developer-set defaults take precedence.
        if (Norratia.getDefaultYoutubeDescription() != null) {
            youtubeDescription = Norratia.getDefaultYoutubeDescription();
        }
        if (Norratia.getDefaultFacebookDescription() != null) {
            facebookDescription = Norratia.getDefaultFacebookDescription();
        }
        if (Norratia.getDefaultTwitterDescription() != null) {
            twitterDescription = Norratia.getDefaultTwitterDescription();
        }
        if (Norratia.getDefaultYoutubeKeywords() != null) {
            youtubeKeywords = Norratia.getDefaultYoutubeKeywords();
        }
        
        level = "1";
        score = 1000;
        
        // Update the manifest and create a new muxer.
        updateManifest(this);
        try {
            // Below API level 18 muxer stays null and samples go to raw files instead. An
            // IOException here marks the video failed: nothing is written and finishMuxing
            // reports it.
            if (Video.isMuxerAvailable()) {
                String videoPath = getMp4Path();
                muxer = new MediaMuxer(videoPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            }
        } catch (IOException e) {
            e.printStackTrace();
            failed = true;
        }
    }
    
    // Recursively deletes files from storage.
    static boolean deleteRecursively(File target) {
        try {
            if (target.isDirectory()) {
                if (target.list().length == 0) {
                    // Directory is empty.
                    target.delete();
                } else {
                    // Directory is not empty.
                    for (String name: target.list()) {
                        deleteRecursively(new File(target, name));
                    }
                    
                    // Check again if empty and delete then.
                    if (target.list().length == 0) {
                        target.delete();
                    }
                }
            } else {
                // File is a file and ready to be deleted.
                target.delete();
            }
            return !target.exists();
        } catch (Exception e) {
            return false;
        }
    }
    
    // Deletes the directories of earlier videos listed in the manifest and records this video in it.
    private static void updateManifest(Video video) {
        String manifest = "";
        try {
            String manifestFileName = Video.getBaseDirectory() + "/norratia-manifest.txt";
            File file = new File(manifestFileName);
            if (!file.exists()) {
                file.createNewFile();
            }
            
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                // Leading whitespace produces an empty first token, which shifts the fields one
                // place.
                String[] tokens = line.split("\\s+");
                if (tokens.length < 2) {
                    continue;
                }
                
                // Prepare file names and mark for deletion.
                String sessionId = tokens[1];
                String vFileName = Video.getBaseDirectory() + "/" + sessionId;

                // A video that is currently uploading is neither deleted nor kept in the list.
                if (Uploader.isUploading(sessionId)) {
                    continue;
                }
                
                // Entries that do not name a directory directly inside the base directory are dropped.
                File vFile = new File(vFileName);
                if (!isInBaseDirectory(vFile)) {
                    continue;
                }
                
                // Check if directory was deleted.
                boolean deleted = deleteRecursively(vFile);
                if (deleted) {
                    continue;
                }
                
                manifest += line + "\n";
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try {
            String manifestFileName = Video.getBaseDirectory() + "/norratia-manifest.txt";
            File file = new File(manifestFileName);
            // Opened without append, so the file is rewritten with the kept lines plus this
            // video's entry. If reading failed partway, only lines read before the failure are
            // kept.
            try (FileWriter writer = new FileWriter(file, false)) {
                writer.write(manifest);
                writer.write((new Date().getTime()) + " " + video.sessionId + "\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // Returns whether the file resolves to an entry directly inside the base directory.
    private static boolean isInBaseDirectory(File file) throws IOException {
        File base = new File(Video.getBaseDirectory()).getCanonicalFile();
        File parent = file.getCanonicalFile().getParentFile();
        return parent != null && parent.equals(base);
    }
    
    // Set the listener which will be notified of any changes in the video.
    public void setListener(VideoStatusListener listener) {
        statusListener = listener;
    }
    
    // Returns whether MediaMuxer is available on this platform.
    static boolean isMuxerAvailable() {
        // MediaMuxer exists from API level 18.
        return Build.VERSION.SDK_INT >= 18;
    }
    
    // Adds the tracks and starts the muxer, or opens the raw streams.
    final void startMuxer(MediaFormat format, MediaFormat audioInfo) {
        synchronized(lock) {
            if (started || failed) return;
            hasAudio = (audioInfo != null);
            
            // Add the tracks and start the muxer.
            if (Video.isMuxerAvailable()) {
                videoTrackIndex = muxer.addTrack(format);
                if (hasAudio) audioTrackIndex = muxer.addTrack(audioInfo); 
                muxer.start();
            } else {
                try {
                    // Create the streams for bundling the raw video/audio data for future muxing.
                    String videoPath = getH264Path();
                    File videoFile = new File(videoPath);
                    videoStream = new BufferedOutputStream(new FileOutputStream(videoFile));
                    if (hasAudio) {
                        String audioPath = getAacPath();
                        File audioFile = new File(audioPath);
                        audioStream = new BufferedOutputStream(new FileOutputStream(audioFile));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            started = true;
        }
    }
    
    // Writes an encoded video frame.
    final void writeVideoSample(ByteBuffer encodedData, MediaCodec.BufferInfo info) {

        // Adjust buffer.
        encodedData.position(info.offset);
        encodedData.limit(info.offset + info.size);

        synchronized(lock) {
            if (!started) return;
            if (Video.isMuxerAvailable()) {
                // Codec-config buffers are skipped because MediaMuxer takes that data from the
                // track format. The raw branch writes them too, so the .h264 file carries them
                // in-line.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) return;
                if (info.size == 0) return;
                
                // Write out video frame.
                muxer.writeSampleData(videoTrackIndex, encodedData, info);
            } else {
                // Write out video frame to video stream.
                byte[] videoFrameData = new byte[info.size];
                // Reads exactly info.size bytes starting at info.offset.
                encodedData.get(videoFrameData);
                try {
                    videoStream.write(videoFrameData, 0, videoFrameData.length);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Writes an encoded audio frame.
    final void writeAudioSample(ByteBuffer encodedData, MediaCodec.BufferInfo info) {

        // Adjust buffer.
        encodedData.position(info.offset);
        encodedData.limit(info.offset + info.size);

        // These checks run after the buffer is adjusted and outside the lock.
        if (info.size <= 0) return;
        if (!hasAudio) return;
        if (Video.isMuxerAvailable()) {
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) return;
            
            // Write out audio frame.
            synchronized(lock) {
                muxer.writeSampleData(audioTrackIndex, encodedData, info);
            }
        } else {
            try {
                // Write out audio frame to audio stream, add ADTS header.
                byte[] aacFrameData = new byte[info.size + 7];
                int aacFrameSize = aacFrameData.length;
                int channelCount = writer.getAudioChannelCount();
                aacFrameData[0] = (byte) 0xFF; // 1111 1111 begin syncword
                aacFrameData[1] = (byte) 0xF9; // 1111 1001 syncword, layer, and protection_absent
                // The constant bits fix the profile and sampling rate, so the encoder has to be
                // configured to match them. The channel count is split: its top bit goes here and
                // its low two bits into the top of the next byte. Example: 2 channels give 0x50
                // here and 0x80 plus length bits next.
                aacFrameData[2] = (byte) (0x50 + (channelCount >> 0x02));
                aacFrameData[3] = (byte) (((channelCount & 0x03)  * 0x40) + (aacFrameSize >> 0x0b));
                aacFrameData[4] = (byte) (((aacFrameSize & 0x7ff) >> 0x03));
                aacFrameData[5] = (byte) (((aacFrameSize & 0x07) * 0x20) + (0x1f));
                aacFrameData[6] = (byte) 0xFC;
                encodedData.get(aacFrameData, 0x07, info.size);
                synchronized(lock) {
                    audioStream.write(aacFrameData, 0, aacFrameData.length);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    // Finishes muxing, writes the .mp4 file and its thumbnail.
    final void finishMuxing() {
        synchronized(lock) {
            if (!started) {
                if (failed && statusListener != null) statusListener.onMuxingFailed(this);
                return;
            }
            try {
                if (Video.isMuxerAvailable()) {
                    muxer.stop();
                    muxer.release();                    
                    // The thumbnail is taken after stop() and release() so the MP4 is complete
                    // when read. finished is set before the listener is told.
                    saveThumbnail();
                    finished = true;
                    if (statusListener != null) statusListener.onMuxingFinished(this);
                } else {
                    // Streams are flushed and closed before the mux thread reads the files.
                    videoStream.flush();
                    videoStream.close();
                    if (hasAudio) {
                        audioStream.flush();
                        audioStream.close();
                    }
                    
                    // Do this in another thread, since it may take a while to complete.
                    final Runnable muxRunnable = new Runnable() {
                        @Override
                        public final void run() {

                            // Calculate amount of raw samples written to frames over total length of video.
                            double framesPerSec = writer.debugFrameCount / duration;
                            long timeScale = (int) (framesPerSec * 1000.0);
                            movieContainer = new Movie();
                            try {
                                // Create the new video and audio tracks for the MP4 file.
                                final String language = "und";
                                videoTrackSource = new H264TrackImpl(new FileDataSourceImpl(getH264Path()), language, timeScale, 1000);
                                movieContainer.addTrack(videoTrackSource);
                                if (hasAudio) {
                                    audioTrackSource = new AACTrackImpl(new FileDataSourceImpl(getAacPath()));
                                    movieContainer.addTrack(audioTrackSource);
                                }
                                
                                // Build the MP4 file and write it out.
                                mp4Container = new DefaultMp4Builder().build(movieContainer);
                                mp4Stream = new FileOutputStream(new File(getMp4Path()));
                                mp4Channel = mp4Stream.getChannel();
                                mp4Container.writeContainer(mp4Channel);
                                mp4Stream.close();

                                saveThumbnail();
                                // A mux cut off at the timeout has been reported failed already.
                                if (Thread.currentThread().isInterrupted()) return;
                                finished = true;
                                if (statusListener == null) return;
                                statusListener.onMuxingFinished(Video.this);
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (mp4Stream != null) {
                                    try {
                                        mp4Stream.close();
                                    } catch (IOException e2) {
                                        e2.printStackTrace();
                                    }
                                }
                                if (statusListener == null || Thread.currentThread().isInterrupted()) return;
                                statusListener.onMuxingFailed(Video.this);
                            }

                        }
                    };

                    // Muxing must finish within the timeout, which is at least three seconds.
                    new Thread(new Runnable() {
                        @Override
                        public final void run() {

                            // Run the muxing runnable in another thread.
                            ExecutorService executor = Executors.newSingleThreadExecutor();
                            Future<?> future = executor.submit(muxRunnable);
                            executor.shutdown();
                            try {
                                // Fractional seconds are truncated before the 3-second floor
                                // applies.
                                long timeoutSec = (long) writer.norratiaMuxer.getTimeoutSeconds();
                                if (timeoutSec < 3) timeoutSec = 3;
                                
                                // Attempt to complete muxing within timeout period.
                                future.get(timeoutSec, TimeUnit.SECONDS);
                            } catch (InterruptedException e) {
                                Norratia.debugLog("Muxing task interrupted.");
                                e.printStackTrace();
                                if (statusListener != null) statusListener.onMuxingFailed(Video.this);
                            } catch (ExecutionException e) {
                                Norratia.debugLog("Muxing task threw exception.");
                                e.printStackTrace();
                                if (statusListener != null) statusListener.onMuxingFailed(Video.this);
                            } catch (TimeoutException e) {
                                Norratia.debugLog("Muxing task timed out.");
                                e.printStackTrace();
                                future.cancel(true);
                                if (statusListener != null) statusListener.onMuxingFailed(Video.this);
                            }
                        }
                    }).start();
                }
            } catch (Exception e) {
                failed = true;
                finished = false;
                e.printStackTrace();
                if (statusListener != null) statusListener.onMuxingFailed(this);
            }

            // Reset even while the fallback mux still runs in the background, so it means no
            // session is open for writing, not that the file is done.
            started = false;
        }
    }
    
    // This function saves the thumbnail associated with the .mp4 file.
    final boolean saveThumbnail() {
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(getMp4Path(), MediaStore.Images.Thumbnails.MINI_KIND);
        // A video the device cannot decode a frame of gets no thumbnail.
        if (bitmap == null) return false;
        File thumbnailFile = new File(getThumbnailPath());
        try {
            FileOutputStream out = new FileOutputStream(thumbnailFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
    
    // Override of the default storage directory location.
    static void setStorageDirectory(String directoryLocation) {
        // Affects every path of every video, including the manifest, because paths are rebuilt on
        // each call from the current value.
        storageDirectory = directoryLocation;
    }
    // Storage directory for Norratia videos.
    private static String storageDirectory;
    
    // Gets the file path for the directory containing all of the videos.
    private static String getBaseDirectory() {
        // A null override selects "Movies" under external storage.
        return storageDirectory != null ? storageDirectory : Environment.getExternalStorageDirectory().getPath() + "/Movies";
    }
    
    // Gets the directory for this particular video.
    private String getVideoDirectory() {
        return getBaseDirectory()+"/"+sessionId;
    }
    
    // Gets this .mp4 file.
    final File getMp4File() {
        return new File(getMp4Path());
    }
    
    final String getMp4Path() {
        return getVideoDirectory()+"/video.mp4";
    }
    
    // Gets the path for this .h264 file, consists of raw video frames.
    final String getH264Path() {
        return getVideoDirectory()+"/video.h264";
    }
    
    // Gets the path for this .aac file, consists of raw audio frames.
    final String getAacPath() {
        return getVideoDirectory()+"/audio.aac";
    }
    
    // Gets this thumbnail file.
    final File getThumbnailFile() {
        return new File(getThumbnailPath());
    }
    
    final String getThumbnailPath() {
        return getVideoDirectory()+"/thumbnail.jpg";
    }
    
    // Verifies that the credentials are in a valid format.
    private static boolean isValidCredential(String value) {
        // value must not be null. It needs at least 5 characters and no space, tab or newline;
        // other whitespace such as "\r" passes.
        return (value.length() >= 5 &&
                !value.contains(" ") &&
                !value.contains("\t") &&
                !value.contains("\n"));
    }
    
    // Determines whether credentials have been set and if so, whether they are valid.
    final boolean needsCredentials() {
        String key = Norratia.getDeveloperKey();
        String secret = Norratia.getDeveloperSecret();
        return !isValidCredential(key) || !isValidCredential(secret);
    }
    
    // Upload video with the sharer and developer identification key and secret.
    public void upload(Sharer sharer) {
        String key = Norratia.getDeveloperKey();
        String secret = Norratia.getDeveloperSecret();
        // The uploader is built only once. Key and secret are read at that first call, so later
        // changes do not reach this video's uploads.
        if (uploader == null) {
            uploader = new Uploader(key, secret);
        }
        uploader.startUpload(this, sharer);
    }
    
    private Uploader uploader;
    
    // Determines whether the two files exist.
    public boolean filesExist() {
        // Holding the lock keeps this check out of the locked parts of startMuxer and
        // finishMuxing. The background fallback mux does not hold it, and isReady takes no lock.
        synchronized (lock) {
            File videoFile = getMp4File();
            File thumbnailFile = getThumbnailFile();
            return (videoFile.exists() && thumbnailFile.exists());
        }
    }
    
    // Determines whether the two files associated with this video are readable.
    public boolean isReady() {
        File videoFile = getMp4File();
        File thumbnailFile = getThumbnailFile();
        return thumbnailFile.canRead() && videoFile.canRead();
    }
}
