// Stand-in for the Croperino library (com.mikelau.croperino): its configuration of the image file name and folder.
package com.mikelau.croperino;

public class CroperinoConfig {

    static String imageName = "croperino.jpg";
    static String directory = "/Pictures";

    /** The image is kept as imageName in directory under external storage; rawDirectory is not used here. */
    public CroperinoConfig(String imageName, String directory, String rawDirectory) {
        CroperinoConfig.imageName = imageName;
        CroperinoConfig.directory = directory;
    }
}
