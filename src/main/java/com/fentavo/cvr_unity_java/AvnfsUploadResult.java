package com.fentavo.cvr_unity_java;

/**
 * DTO returned as a JSON string from AvnfsUploadHelper methods.
 * Mirrors the structure of the Bundle returned by the AVNFS ContentProvider.
 */
class AvnfsUploadResult {
    /**
     * Field names are the JSON keys Gson writes, so renaming them changes what Unity reads.
     */
    boolean Success;
    String AvnfsUrl;
    boolean AlreadyExisted;
    String Error;
}
