/*
 * Callback interface that receives the file reported as changed.
 */
package org.elleto.conf;

import java.io.File;

public interface FileListener{
    public void fileChanged(File file);
}
