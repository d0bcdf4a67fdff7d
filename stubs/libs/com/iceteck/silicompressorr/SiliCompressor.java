// Stand-in for SiliCompressor (com.iceteck:silicompressor, not served here). compressVideo does not re-encode:
// it copies the video into the output folder under a new name and returns that path, so the video keeps its size.
package com.iceteck.silicompressorr;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class SiliCompressor {
    private static SiliCompressor instance;

    public static synchronized SiliCompressor with(Context context) {
        if (instance == null) {
            instance = new SiliCompressor();
        }
        return instance;
    }

    public String compressVideo(String videoFilePath, String destinationDir) throws IOException {
        File source = new File(videoFilePath);
        File out = new File(destinationDir, "VIDEO_" + System.currentTimeMillis() + ".mp4");
        Files.copy(source.toPath(), out.toPath());
        return out.getAbsolutePath();
    }
}
