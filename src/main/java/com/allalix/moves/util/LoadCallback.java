/*
 * Callback a StorylineShareTask is given; it receives a ready file and a boolean result.
 */
package com.allalix.moves.util;

import java.io.File;

public interface LoadCallback {

    void onFileReady(File file);

    void onResult(boolean storyline);

}
