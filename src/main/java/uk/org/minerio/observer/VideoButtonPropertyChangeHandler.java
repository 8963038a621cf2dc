/*
 * Reacts to property changes from the viewer's video controls. A new log directory is stored in
 * the shared properties. A chosen replay file starts a replay-server connection on the fixed port
 * and records that file's folder as the video directory. A record toggle turns the site panel's
 * login off while recording, but only if its child panel is visible.
 */
package uk.org.minerio.observer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.SwingUtilities;

import uk.org.minerio.control.ViewerProperties;
import uk.org.minerio.replayserver.ReplayServerParameters;
import uk.org.minerio.swing.JVideoRecordSplitButton;

final class VideoButtonPropertyChangeHandler implements PropertyChangeListener {
    private final MineRioObserVer mineRioObserVer;

    VideoButtonPropertyChangeHandler(MineRioObserVer mineRioObserVer) {
        this.mineRioObserVer = mineRioObserVer;
    }

    public void propertyChange(PropertyChangeEvent ev) {
        if (ViewerProperties.parLogDirectory.matches(ev)) {
            mineRioObserVer.properties.parLogDirectory.set(ViewerProperties.parLogDirectory.newValue(ev).some());
        } else if (ViewerProperties.parLogReplayState.matches(ev)) {
            File replayFile = ViewerProperties.parLogReplayState.newValue(ev).some();
            ReplayServerParameters rsp = new ReplayServerParameters(new File[] {replayFile});
            rsp.setPort(MineRioObserVer.replayServerPort);
            mineRioObserVer.handleReplayServerConnection(rsp);
            mineRioObserVer.properties.videoDirectory.set(replayFile.getParentFile());
        } else if (JVideoRecordSplitButton.record.matches(ev)) {
            final boolean record = JVideoRecordSplitButton.record.newValue(ev).some();
            // The login change is queued with invokeLater, so it runs on the Swing event thread
            // using the record value captured here.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if(mineRioObserVer.getJSiteTreePanel().isChildPanelVisible()) {
                        mineRioObserVer.edpPanel.setLoginEnabled(!record);
                    }
                }
            });
        }
    }
}
