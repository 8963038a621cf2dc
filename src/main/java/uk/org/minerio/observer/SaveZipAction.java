package uk.org.minerio.observer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Locale;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/** Responsible for saving the contents of both stdout and stderr to a Zip file
 *  chosen by the user using the file chooser but note the actual work is
 *  actually performed by ZipSaveWorker.
 */

final class SaveZipAction implements ActionListener {
    /** Invoked when the user asks for the logs to be saved.
     * <p>
     * Responsible for saving the contents of both stdout and stderr to a Zip file.
     * If the file that is chosen by the user does not have a name which ends with
     * ".zip" then the file name is appended with ".zip" using the file's path.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        final JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter (new FileNameExtensionFilter (MineRioObserVer.ZIP_FILES, "zip")); 
        // Cancelling or closing the chooser, or a chooser error, returns without saving anything.
        if (chooser.showSaveDialog(MineRioObserVer.frame) != JFileChooser.APPROVE_OPTION) return;
        
        File rawSelected = chooser.getSelectedFile();
        // The suffix check ignores case, so "LOGS.ZIP" is kept as is. Lowercasing with
        // Locale.ENGLISH keeps the comparison independent of the default locale's case rules.
        final File selected =
             rawSelected.getName().toLowerCase (Locale.ENGLISH).endsWith (".zip") 
           ? rawSelected
            : new File (rawSelected.getAbsolutePath() + ".zip")
        ;
        // The triggering event is passed on so that the worker can reopen this chooser if the file
        // cannot be created.
        new ZipSaveWorker (this, selected, e).execute();
    }
    
}
