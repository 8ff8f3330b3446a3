package com.dorrivia;

import android.os.Environment;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Files in the statuses folder that WhatsApp would leave, for the tests. */
final class Statuses {

    /** External storage is new in each test. */
    static File dir() {
        return new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses");
    }

    /** A file named name holding its own name, modified at the given time. */
    static File add(String name, long modified) throws IOException {
        File file = new File(dir(), name);
        FileUtils.writeStringToFile(file, name, StandardCharsets.UTF_8);
        file.setLastModified(modified);
        return file;
    }

    static File saved(String name) {
        return new File(Environment.getExternalStorageDirectory(), "StorySaver/" + name);
    }
}
