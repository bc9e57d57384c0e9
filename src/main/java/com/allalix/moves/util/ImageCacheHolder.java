package com.allalix.moves.util;

//initiate this on demand
class ImageCacheHolder {

    /**
     * The JVM creates the fetcher once, on first access to this holder class.
     */
    static final ImageFetcher cache = new ImageFetcher();

}
