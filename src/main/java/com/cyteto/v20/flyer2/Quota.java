/*
 * Sets and reads a numeric limit for each quota Type: file space, file count, file system count,
 * or file size.
 */
package com.cyteto.v20.flyer2;

public interface Quota {


    public enum Type {


        FILESPACE,
        FILECOUNT,
        FILESYSTEMCOUNT,

        /**
         * Size of file being versioned.
         */
        FILESIZE


    }


    void setLimit( Type type, long limit );
    long getLimit( Type type );

}
