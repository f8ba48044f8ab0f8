/*
 * Loads build.prop from the system root directory into a Properties table once, when create runs
 * the private constructor, then answers lookups with a caller-supplied default for missing keys.
 * Open or read failures throw IOException, and the stream is closed even if loading fails.
 */
package com.solvalix.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

class BuildProp {

    public static BuildProp create() throws IOException {
        return new BuildProp();
    }

    public String readProperty(final String name, final String aDefault) {
        return properties.getProperty(name, aDefault);
    }

    private final Properties properties;

    private BuildProp() throws IOException {
        final InputStream inputStream = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
        properties = new Properties();
        try {
            properties.load(inputStream);
        } finally {
            inputStream.close();
        }
    }

}
