package uk.org.minerio.observer;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import uk.org.minerio.swing.Worker;

/** The real work for the SaveZipAction is performed by a ZipSaveWorker which
 *  writes the Zip file containing the captured output from stderr and stdout.
 */

class ZipSaveWorker extends Worker {
    
    /** an encapsulation of the path to the Zip file that will be saved. */
    final File selected;
    /** The ActionEvent that caused the save to be initiated. */
    final ActionEvent event;
    /** a reference to the SaveZipAction which created the ZipSaveWorker. */
    final SaveZipAction action;

    /** Constructs a new instance of the ZipSaveWorker from the specified
     *  parameters.
     * @param action A reference to the SaveZipAction which created this worker.
     * @param file An encapsulation of the path to the Zip file that will be
     *             saved.
     * @param event The ActionEvent that caused the save to be initiated.
     */
     ZipSaveWorker (SaveZipAction action, File file, ActionEvent event) {
        super();
        this.action = action;
        this.selected = file;
        this.event = event;
    }
    
    /** Writes the stderr and stdout logs into the selected Zip file.  If the
     *  file cannot be created the user is told and the file chooser is shown again.
     */
    @Override
    public void doInBackground() throws IOException {
        ZipOutputStream zip = null;
        try {
            // The stream is opened inside the try so that a FileNotFoundException from it reaches
            // the catch below.
            zip = new ZipOutputStream (new FileOutputStream (this.selected));
            // The stderr entry is written first, then the stdout entry.
            MineRioObserVer.writeZip (zip, "stdErr.log", MineRioObserVer.stdErrLocation());
            MineRioObserVer.writeZip (zip, "stdOut.log", MineRioObserVer.stdOutLocation());
        }
        catch (FileNotFoundException ex) {
            // Only FileNotFoundException is handled here. Any other IOException from writing or
            // closing propagates out of doInBackground.
            JOptionPane.showMessageDialog (
                MineRioObserVer.frame,
                String.format (MineRioObserVer.CANNOT_CREATE_THE_SELECTED_FILE_XX, ex.getMessage())
            );
            // Re-running the action with the original event shows the chooser again so the user
            // can pick another file. invokeLater queues the chooser on the event thread instead of
            // opening it from here.
            SwingUtilities.invokeLater (
                new Runnable() {
                    @Override
                    public void run () {
                        action.actionPerformed(event);
                    }
                }
            );
        }
        finally {
            // zip stays null if the FileOutputStream constructor threw. Closing the
            // ZipOutputStream also writes the archive's central directory, so skipping it would
            // leave the file incomplete.
            if (zip != null) {
                zip.close();
            }
        }
    }

}
