package com.water.amraudiorecorder;

import android.media.MediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the AMR recorder library (not served): records AMR-NB from the microphone with
 * android.media.MediaRecorder into folder/fileName. It opens the output file itself and hands
 * MediaRecorder its descriptor, so the file exists even where the host records nothing.
 */
public class AMRAudioRecorder {
    private final String audioFilePath;
    private MediaRecorder recorder;
    private FileOutputStream output;
    private boolean recording;

    public AMRAudioRecorder(String folder, String fileName) {
        this.audioFilePath = new File(folder, fileName).getAbsolutePath();
    }

    public boolean start() {
        try {
            output = new FileOutputStream(audioFilePath);
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(output.getFD());
            recorder.prepare();
            recorder.start();
            recording = true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            release();
        }
        return recording;
    }

    public boolean stop() {
        if (!recording) {
            return false;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        release();
        return true;
    }

    private void release() {
        recording = false;
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (output != null) {
            try {
                output.close();
            } catch (IOException ignored) {
            }
            output = null;
        }
    }

    public boolean isRecording() {
        return recording;
    }

    public String getAudioFilePath() {
        return audioFilePath;
    }
}
