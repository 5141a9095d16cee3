/*
 * Stand-in for the Google Drive Android API's Metadata (play-services-drive), not served from Maven
 * Central. Written for this project: the title of one file of the local drive
 * folder, read from its ".properties" file.
 */
package com.google.android.gms.drive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public final class Metadata {
    private final DriveId driveId;
    private final Properties properties;

    Metadata(DriveId driveId, Properties properties) {
        this.driveId = driveId;
        this.properties = properties;
    }

    /** Every stored file, oldest (lowest number) first. */
    static List<Metadata> listAll(File dir) throws IOException {
        List<Integer> numbers = new ArrayList<>();
        String[] names = dir.list();
        for (String name : names == null ? new String[0] : names) {
            if (name.matches("\\d+\\.properties") && new File(dir, name.replace(".properties", ".bin")).exists()) {
                numbers.add(Integer.valueOf(name.substring(0, name.indexOf('.'))));
            }
        }
        Integer[] sorted = numbers.toArray(new Integer[0]);
        Arrays.sort(sorted);
        List<Metadata> all = new ArrayList<>();
        for (Integer number : sorted) {
            File base = new File(dir, String.valueOf(number));
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream(base.getPath() + ".properties")) {
                properties.load(in);
            }
            all.add(new Metadata(new DriveId(base), properties));
        }
        return all;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public String getTitle() {
        return properties.getProperty("title");
    }
}
