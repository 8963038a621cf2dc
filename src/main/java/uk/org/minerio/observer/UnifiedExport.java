/*
 * Builds the export-format panel and runs the chosen exports. The panel offers an evidence disc,
 * an AVI file and a DVD-Video disc in PAL or NTSC. Change listeners keep DVD-Video and evidence
 * disc mutually exclusive, and the AVI file field and DVD settings are enabled only while their
 * box is ticked. worker returns a Worker that runs the ticked exports in a fixed order. The
 * evidence disc is built by finding disc writers, letting the user pick one, building an ISO and
 * burning it, with progress split between those phases.
 */
package uk.org.minerio.observer;

import fj.Effect;
import fj.P2;
import fj.data.Option;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

import uk.org.minerio.control.BitMask;
import uk.org.minerio.dvd.CdRecord;
import uk.org.minerio.dvd.MkIsoFs;
import uk.org.minerio.export.AviFormat;
import uk.org.minerio.export.ExportFormat;
import uk.org.minerio.export.Mpeg2Format;
import uk.org.minerio.export.PalOrNtsc;
import uk.org.minerio.export.media.WindowsMediaExportHandler;
import uk.org.minerio.i18n.Common;
import uk.org.minerio.io.file.MasterIndexFile;
import uk.org.minerio.io.file.PartitionFile;
import uk.org.minerio.swing.EDT;
import uk.org.minerio.swing.JFilename;
import uk.org.minerio.swing.ParExportWorker;
import uk.org.minerio.swing.UserNotification;
import uk.org.minerio.swing.Worker;
import uk.org.minerio.util.OperatingSystem;
import uk.org.minerio.util.ResourceHelper;

public final class UnifiedExport {
	
    /**
     * Holds the whole form; callers add this panel to their own layout.
     */
    public final JPanel newDownloadButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
	
 	public final JCheckBox dvd;
 	public final JRadioButton pal, ntsc;
 	
 	public final JLabel selectDvdWriter;
 	public final JComboBox dvdWriterSelector;
	
 	public final JCheckBox evidenceDisc;

 	public final JCheckBox avi;
 	
 	public final EDT<JFilename> filename;
 	
 	public UnifiedExport(JFileChooser fileChooser) {
		this.dvd = new JCheckBox("DVD-Video");
		this.dvd.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Ticking DVD-Video clears the evidence-disc box, and the evidence-disc listener
				// below does the reverse. The field is only read when an event fires, by which
				// point the constructor has assigned it.
				if(dvd.isSelected() && evidenceDisc.isSelected())
					evidenceDisc.setSelected(false);
			}
		});

		this.pal = new JRadioButton("PAL");
		this.ntsc = new JRadioButton("NTSC");
		
		this.selectDvdWriter = new JLabel(Common.SELECT_DISC_WRITER);
		this.dvdWriterSelector = new JComboBox();
        // Every file-system root is listed, and any whose path starts with "D" becomes the
        // selection, the last match winning. With C:\, D:\ and E:\, D:\ is chosen. aviOrDvd later
        // uses the first character of the selection.
        for (File root : File.listRoots()) {
	         dvdWriterSelector.addItem(root.getAbsolutePath());
	         if (root.getAbsolutePath().startsWith("D")) {
	        	 dvdWriterSelector.setSelectedItem(root.getAbsolutePath());
	         }
        }
        
		this.evidenceDisc = new JCheckBox(Common.EVIDENCE_CD_OR_DVD);
		this.evidenceDisc.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if(evidenceDisc.isSelected() && dvd.isSelected())
					dvd.setSelected(false);
			}
		});

		this.avi = new JCheckBox(Common.AVI_FOR_MEDIA_PLAYERS);
        this.filename = EDT.create(new JFilename("export.avi", new FileFilter() {
			
			@Override
			public String getDescription() {
				return Common.AVI;
			}
			
			@Override
			public boolean accept(File f) {
				// Matching ignores case, so "CLIP.AVI" is accepted. Folders are accepted so the
				// chooser can navigate into them.
				return f.getName().toLowerCase(Locale.ENGLISH).endsWith(".avi") || f.isDirectory();
			}
		}, fileChooser, ".avi"));

        final JPanel panel1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panel1.add(this.evidenceDisc);
		panel1.add(this.avi);
        panel1.add(filename.get().component);
        
        final JPanel panel2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panel2.add(this.dvd);
		panel2.add(this.pal);
		// PAL is the default. The ButtonGroup at the end of the constructor makes PAL and NTSC
		// exclusive.
		this.pal.setSelected(true);
		this.pal.setEnabled(false);
		panel2.add(this.ntsc);
		this.ntsc.setEnabled(false);
		panel2.add(this.selectDvdWriter);
		this.selectDvdWriter.setEnabled(false);
		panel2.add(this.dvdWriterSelector);
		this.dvdWriterSelector.setEnabled(false);

        JPanel panel1And2 = new JPanel(new GridLayout(2, 1));
        panel1And2.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), Common.EXPORT_FORMAT));
        panel1.setBorder(BorderFactory.createEmptyBorder());
        panel1And2.add(panel1);
        panel1And2.add(panel2);
        
        newDownloadButtonPanel.add(panel1And2);
		
		// Format and writer controls follow the DVD box: enabled when it is ticked and disabled
		// otherwise.
		dvd.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent evt) {
				pal.setEnabled(dvd.isSelected());
				ntsc.setEnabled(dvd.isSelected());
				selectDvdWriter.setEnabled(dvd.isSelected());
				dvdWriterSelector.setEnabled(dvd.isSelected());
			}
        });
		
		// The AVI name field stays disabled until the AVI box is ticked.
		filename.get().component.setEnabled(false); 
		
		avi.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent evt) {
				filename.get().component.setEnabled(avi.isSelected());
			}
        });
		
		ButtonGroup group = new ButtonGroup();
		group.add(pal);
		group.add(ntsc);
	}

	/**
	 * The order is evidence disc, then AVI, then DVD, then the completion notice. With
	 * isTempDelete, the index is closed before each partition file's path is deleted.
	 */
	public Worker worker(final MasterIndexFile index, final BitMask cameraMask, final UserNotification user, final Component component, final boolean isTempDelete) {
    	return new Worker() {
			@Override
			protected void doInBackground() {
				if (evidenceDisc.isSelected()) {
					// A false result means an error or a cancel. The worker then stops, skipping
					// AVI, DVD, the completion notice and temp-file deletion.
					if (!evidenceDisc(index, user, component)) { //error or user cancel
						user.notify(null);
						return;
					}
				}
				
				if (avi.isSelected()) {
					aviOrDvd(index, cameraMask, new AviFormat(), user);
				}
					
				if (dvd.isSelected()) {
					// DVD output is MPEG-2 in NTSC when that button is selected and in PAL
					// otherwise.
					user.notify(Common.MAKE_SURE_THERE_IS_A_BLANK_DISC_IN_THE_DRIVE_BEFORE_PROCEEDING);
					aviOrDvd(index, cameraMask, new Mpeg2Format(ntsc.isSelected() ? PalOrNtsc.NTSC : PalOrNtsc.PAL), user);
				}
				
				user.notify(Common.COMPLETE);
				
				if (isTempDelete) {
                    index.closeAll();
	                //If these files were downloaded then delete them from the temp directory
	                for (PartitionFile file : index.getFiles()) {
	                    new File(file.getAbsolutePath()).delete();
	
	                }
	            }
			}
    	};
    }
    
    /**
     * Creates a CD/DVD from video. PAR files and the MINERIO Observer
     */
	private static boolean evidenceDisc(final MasterIndexFile index, final UserNotification user, final Component component) {            
		// Only partition files whose names end in .par or .vid, in any case, go on the disc; files
		// with a null name are skipped.
		final PartitionFile[] partitionFiles = index.getFiles();
        final List<String> files = new ArrayList<String>();
        for (PartitionFile partitionFile : partitionFiles) {
            if (partitionFile.getName() != null && (partitionFile.getName().toLowerCase(Locale.ENGLISH).endsWith(".par") || partitionFile.getName().toLowerCase(Locale.ENGLISH).endsWith(".vid"))) {
                files.add(partitionFile.getAbsolutePath());
            }
        }
        
        try {
            // Scanning and ISO building report into 0–33 of the overall progress and burning into
            // 33–100. Each effect forwards (percent, message) pairs to its sub-range.
            final UserNotification subProgress = user.subProgress(0, 33);
            Effect<P2<Integer, String>> effect = new Effect<P2<Integer, String>>() {
                @Override
                public void e(P2<Integer, String> p) {
                    subProgress.progress(p._1(), p._2());
                }
            };
            user.progress(1, Common.SCANNING_FOR_DISC_WRITERS);
            // Create a map of friendly drive name and its corresponding full SCSI dev address
            Map<String, String> drives = getDrives(component, effect);
            if (drives.isEmpty()) {
                user.notify("Cannot find any drives to write to.");
                user.progress(100, "Cannot find any drives to write to.");
                return false;
            }
            // The names come from a TreeMap, so the user sees them sorted. Cancelling ends the
            // disc step with false.
            Option<String> chosenOption = user.chooseOneOf(Common.SELECT_DISC_WRITER, drives.keySet().toArray(new String[0]));
            if (chosenOption.isNone()) {
                user.progress(100, "Aborted");
               return false;
            }
            // The picked friendly name is turned into the device address that cdrecord is given
            // below.
            String chosen = drives.get(chosenOption.some());
	        user.notify(Common.MAKE_SURE_THERE_IS_A_BLANK_DISC_IN_THE_DRIVE_BEFORE_PROCEEDING);

            System.out.println(drives);
            System.out.println("User chose " + chosen);

            // Create a map of files for the ISO using text from the resources directory and
            // video files downloaded from the PARs if there are any checked for download
            WindowsMediaExportHandler handler = new WindowsMediaExportHandler();

            // Both maps are keyed by File. Entries from copyVideoFiles replace createObserver
            // entries that share a key.
            Map<File, String> locations = new HashMap<File, String>();
            locations.putAll(handler.createObserver());
            locations.putAll(handler.copyVideoFiles(files));

            // Create the ISO
            File iso = File.createTempFile("evidence", ".iso");
            // The temporary ISO is removed when the JVM exits, not after burning.
            iso.deleteOnExit();
            
            MkIsoFs.mkIsoFs(effect,
                MkIsoFs.o(iso),
                MkIsoFs.r(),
                MkIsoFs.J(),
                MkIsoFs.from(locations));
            // Burn it to CD/DVD

            user.progress(33, Common.BURNING_DISC_IMAGE);
            final UserNotification subProgress2 = user.subProgress(33, 100);
            Effect<P2<Integer, String>> effect2 = new Effect<P2<Integer, String>>() {
                @Override
                public void e(P2<Integer, String> p) {
                    subProgress2.progress(p._1(), p._2());
                }
            };

            // Burns the ISO to the chosen device with eject and v, reporting through the second
            // sub-progress; the tool's output text is printed.
            String result = CdRecord.cdRecord(component, effect2,
                CdRecord.eject,
                CdRecord.v,
                CdRecord.dev(chosen),
                CdRecord.iso(iso));
	        System.out.println(result);
            user.progress(100, Common.COMPLETE);

            //showing the dialog box with two option to select,YES or NO
            Object[] optionTitle = { "Yes", "No"};
            int choice = JOptionPane.showOptionDialog(component, Common.MAKE_ANOTHER_COPY, "Disk Copy Successful..",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE, null, optionTitle, optionTitle[0]);
            
            // Yes (index 0) repeats the whole process, including the drive scan and ISO build. No,
            // or closing the dialog (-1), returns true.
            if (choice==0)  //if the User select “YES”
            {
            	return evidenceDisc(index, user, component);    // recursive call
            }          
            return true;
            
         } catch (UnsupportedEncodingException e) {
             e.printStackTrace();
             throw new RuntimeException(e);

         } catch (IOException e) {
         	// Messages containing "failed with exit code" skip the stack trace. Every IOException
         	// ends the bar at 100 with its message and returns false.
         	if(!e.getMessage().contains("failed with exit code")) //not likely to be a programming error here, don't need stack trace
         		e.printStackTrace();
         	user.progress(100, e.getMessage());
         	return false;
         } catch (InterruptedException e) {
             throw new RuntimeException(e);
         }
     }
	 
	/**
	 * Creates a map of friendly drive name and its corresponding full SCSI dev address
	 */
	private static Map<String, String>  getDrives(Component component, Effect<P2<Integer, String>> effect) throws IOException, InterruptedException {
		Map<String, String> drives = new HashMap<String,String>(); 
		List<String> drivesString;
     	BufferedReader input; 
     	BufferedReader br = null;
	    String scsidev;
	    String temp;
	    String driveLetter;

		// On Windows a bundled script is copied to a temp file and run with cscript. If it finds
		// any drive the switch ends; if it finds none or throws IOException, control falls through
		// to the cdrecord scan.
		switch (OperatingSystem.getOperatingSystem()) {
        case Windows: //native call
        	try {

	            InputStream is = ResourceHelper.getInputStream("uk/org/minerio/observer/Win_Drive_script.vbs");
	            br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
	            String s;
	            // create a blank temp script file to write to and execute 
	            File script = File.createTempFile("Win_Drive_Script", ".vbs");            
	            PrintWriter fw =  new PrintWriter(new FileWriter(script));
	            //read the vbs text from Win_Drive_script.vbs
	        	
	            while ((s = br.readLine()) != null) fw.println(s);       
	            
	            br.close();
	            fw.close(); 
            
	            Process p = Runtime.getRuntime().exec(new String[] {"cscript", "//Nologo", script.getPath()}); 
	            input  =  new BufferedReader(new InputStreamReader(p.getInputStream()));

	            // Output comes in line pairs, friendly name then device address; for example "D:"
	            // then "1,0,0" maps "D:" to "1,0,0". A final unpaired line is dropped.
	            while ((driveLetter = input.readLine()) != null) {
	            	scsidev = input.readLine();
			        if (scsidev != null) {
			            drives.put(driveLetter.trim(), scsidev.trim());
			        }
	            }
	            input.close();
	            script.deleteOnExit();
	            if (!drives.isEmpty()) break;
        	} catch(IOException e) {
        	    e.printStackTrace();
        	}
            // no drives found natively: fall through to the cdrecord scan
		default: 
	        // Bring together a list of CD/DVD writers
	        drivesString = new ArrayList<String>(Arrays.asList(CdRecord.cdRecord(component, effect, CdRecord.scanbus).split("\n")));
            
            // Trim it down to only rows that are CD/DVD writers
	        Iterator<String> iterator = drivesString.iterator();
	        while (iterator.hasNext()) {
	            String drive = iterator.next();

	            // Rows without "cd-rom", in any case, are dropped.
	            if (!drive.toLowerCase(Locale.ENGLISH).contains("cd-rom")) {
	                iterator.remove();
	                continue;
	            }
	            scsidev = extractDriveId(drive); //usually 1,x,1
	            // The name is the second quoted field. For a row "\t1,0,0\t 100) 'VENDOR' 'MODEL
	            // X' ..." the address is "1,0,0" and the name is "MODEL X".
	            temp = drive.substring(drive.indexOf("' '") + 3);
	            driveLetter = temp.substring(0, temp.indexOf("'"));                    
	            drives.put(driveLetter.trim(), scsidev.trim());
	        	}
	        	break;
		}
		
		// A name seen twice keeps the last address. The TreeMap orders names for the chooser.
		return new TreeMap<String, String>(drives);
		
	}

	/**
     * Extracts the SCSI device address from the cdrecord -scanbus output for a given drive.
     */
    private static String extractDriveId(String chosen) {
        // Returns the text between the first and second tab characters.
        return chosen.substring(
            chosen.indexOf('\t') + 1,
            chosen.indexOf('\t', chosen.indexOf('\t') + 1)
        );
    }

   /**
    * Generates AVI or MPEG-2 and writes it to the selected file.
    */
   private void aviOrDvd(final MasterIndexFile index, final BitMask cameraMask, final ExportFormat format, final UserNotification user) {
       // The file name is read through an EDT.Task, and this worker waits for its result before
       // going on.
       final String aviFilename = new EDT.Task<String>() {
       	@Override
       	protected String runOnEdt() {
       		return filename.get().getSelectedFile();
       	}
       }.waitFor();

       // The writer's drive letter is the first character of the selected root, so "D:\" gives
       // 'D'; it is passed for AVI as well.
       final ParExportWorker.Parameters parameters = new ParExportWorker.Parameters(index, aviFilename, format, Option.some(dvdWriterSelector.getSelectedItem().toString().charAt(0)));
       // A range of 0 to Long.MAX_VALUE exports everything in the index.
       parameters.setStartTime(0);
       parameters.setEndTime(Long.MAX_VALUE);

       try {
           // The export runs in the calling worker's own thread; any failure is rethrown
           // unchecked.
           new ParExportWorker(parameters, user).doInBackground();
       } catch (Exception e) {
           throw new RuntimeException(e);
       }
   }
}
