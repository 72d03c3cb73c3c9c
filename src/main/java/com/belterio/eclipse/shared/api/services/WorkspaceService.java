/*
 * Sends the workspace's project paths to the binary request facade on a repeating schedule and
 * reports the path of the file in the active editor. The facade is taken from the dependency
 * container when the service is built, and no request is sent until start is called.
 */
package com.belterio.eclipse.shared.api.services;

import com.belterio.eclipse.shared.api.DependencyContainer;
import com.belterio.eclipse.shared.api.binary.BinaryRequestFacade;
import com.belterio.eclipse.shared.api.binary.requests.WorkspaceRequest;
import com.belterio.eclipse.shared.workspace.ProjectPaths;

import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class WorkspaceService {
    
    /**
     * Two threads, though each call to start schedules one more repeating task.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
    
    private static WorkspaceService instance = null;

    private BinaryRequestFacade binaryRequestFacade;

    public static WorkspaceService getInstance() {
        if (instance == null) {
            instance = new WorkspaceService();
        }
        return instance;
    }

    public WorkspaceService() {
        binaryRequestFacade = DependencyContainer.instanceOfBinaryRequestFacade();
    }

    /**
     * Calls the workspace request every 30 seconds.
     */
    public void start() {
        // The fixed delay counts from the end of each run, so a slow request pushes the next one
        // back; the first run comes 30 seconds after start. Catching Throwable keeps one failure
        // from cancelling all later runs.
        scheduler.scheduleWithFixedDelay(() -> {
            try {
                var projectPaths = ProjectPaths.getProjectPaths().toArray(new String[0]);
    
                binaryRequestFacade.executeRequest(new WorkspaceRequest(projectPaths));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }, 30, 30, TimeUnit.SECONDS);
    }

    /**
     * Reads the workbench directly, without syncExec, so off the UI thread the active window is
     * null and the result is empty; a file with no local location also yields empty.
     */
    public static Optional<String> getCurrentOpenedFilePath() {
        return Optional.ofNullable(PlatformUI.getWorkbench().getActiveWorkbenchWindow())
                .map(IWorkbenchWindow::getActivePage)
                .map(IWorkbenchPage::getActiveEditor)
                .filter(editor -> editor.getEditorInput() instanceof IFileEditorInput)
                .map(editor -> (IFileEditorInput)editor.getEditorInput())
                .map(IFileEditorInput::getFile)
                .map(IResource::getLocation)
                .flatMap(path -> Optional.ofNullable(path).map(IPath::toOSString));
    }

}
