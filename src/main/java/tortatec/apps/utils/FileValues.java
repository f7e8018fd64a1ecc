package tortatec.apps.utils;

/**
 * One file found by the scan. fileType is 0 for system cache and 1 for media cache.
 */
public class FileValues {
  public String fileName, fileSize, filePath;
  public int fileType;

  public FileValues(String fileName, String fileSize, String filePath, int fileType) {
    this.fileName = fileName;
    this.fileSize = fileSize;
    this.filePath = filePath;
    this.fileType = fileType;
  }
}
