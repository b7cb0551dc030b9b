/*
 * Holds the root directory of the stored files.
 */
package files

import java.io.File

class FileStore(val rootDir: File)
