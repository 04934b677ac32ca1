package com.torvevio.mahraganat.komtyndrii;

/** FileDeleteTask.DeleteCallback implementation */
final class FileDeleteCallback implements FileDeleteTask.DeleteCallback
{
    // Path of the deleted file
    final String path;
    /** Owner */
    final AudioCacheService service;

    /**
     * C'tor
     */
    FileDeleteCallback(final AudioCacheService service, final String path)
    {
        // Neither field is read when the deletion ends; they only record which service and file
        // this callback belongs to.
        this.service = service;
        this.path = path;
    }

    // The result of deleting a merged cache file is ignored
    @Override
    public void onDeleteFinished(boolean bSuccess)
    {
    }
}
