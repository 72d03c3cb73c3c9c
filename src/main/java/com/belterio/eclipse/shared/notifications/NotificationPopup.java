/*
 * Shows a notification as a borderless, always-on-top popup in the bottom-right corner of the
 * active workbench window. show builds the popup on the SWT display thread, opens it in a later
 * display task, and then schedules an automatic dismiss on a shared Timer. The popup listens to
 * its parent shell: it stays pinned to the corner when the window moves or resizes, hides and
 * reappears when the window is minimized and restored, and closes along with it. The close button,
 * an option button, the timeout and a parent close all end in dismiss, which detaches the
 * listeners and disposes the shell.
 */
package com.belterio.eclipse.shared.notifications;

import com.belterio.eclipse.shared.api.services.ConfigService;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * A popup to display information to the user.
 */
public class NotificationPopup implements ControlListener, ShellListener {
    private static Logger logger = LogManager.getLogger(NotificationPopup.class);
    /**
     * Milliseconds, as Timer.schedule takes them, so a popup closes after two minutes unless it is
     * dismissed earlier.
     */
    private static int dismissDelay = 120000;
    /**
     * One timer thread serves all popups. Its tasks only queue work on the display and never touch
     * widgets directly.
     */
    private static Timer timer = new Timer();
    private NotificationGroup notification;
    Shell shell;
    /**
     * The active workbench window's shell, captured at construction. createShell adds this popup
     * as its listener, and dismiss removes it.
     */
    private Shell parentShell;

    /**
     * Creates widgets, so it must run on the display thread; show ensures this.
     */
    private NotificationPopup(NotificationGroup notification) {
        this.notification = notification;
        this.parentShell = getActiveShell();
        this.shell = createShell();
    }

    public static void show(NotificationGroup notification) {
        // The outer task builds the popup on the display thread. The nested task opens it in a
        // later display pass, after construction has finished.
        Display.getDefault().asyncExec(() -> {
            NotificationPopup popup = new NotificationPopup(notification);
            Display currentDisplay = Display.getDefault();
            currentDisplay.asyncExec(() -> {
                try {
                    popup.shell.open();
                    // Focus returns to the workbench window, so opening the popup leaves keyboard
                    // focus where it was.
                    popup.parentShell.setFocus();
                    // The timeout is scheduled only after open and setFocus have succeeded.
                    popup.timer.schedule(new PopupTimeoutTask(popup, currentDisplay), dismissDelay);
                } catch (Exception e) {
                    popup.logger.error("Failed to show notification", e);
                }
            });
        });
    }

    private Shell createShell() {
        Display display = Display.getDefault();
        Shell popupShell = new Shell(this.parentShell, SWT.ON_TOP | SWT.NO_TRIM);
        popupShell.setParent(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
        popupShell.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));

        // Three columns, filled in the order the panels are added below: icon, message, close
        // button.
        GridLayout layout = new GridLayout(3, false);
        layout.marginHeight = 10;
        layout.marginWidth = 15;

        popupShell.setLayout(layout);

        addIconPanel(popupShell);
        addMessagePanel(popupShell, display);
        addCloseButton(popupShell);

        // Packing first gives the shell its final size, which positionBottomRight subtracts from
        // the window's corner.
        popupShell.pack();
        positionBottomRight(popupShell);

        this.parentShell.addControlListener(this);
        this.parentShell.addShellListener(this);

        return popupShell;
    }

    private void addIconPanel(Shell popupShell) {
        Composite iconPanel = new Composite(popupShell, SWT.NONE);
        iconPanel.setLayout(new GridLayout(1, false));
        iconPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        Label icon = new Label(iconPanel, SWT.NONE);
        icon.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        icon.setImage(ConfigService.CONFIG.getBelterioDisabledIcon());
    }

    private void addCloseButton(Shell popupShell) {
        Composite closeButtonPanel = new Composite(popupShell, SWT.NONE);
        closeButtonPanel.setLayout(new GridLayout(1, false));
        closeButtonPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        Button closeButton = new Button(closeButtonPanel, SWT.NONE);
        GridData closeButtonLayoutData = new GridData(SWT.FILL, SWT.TOP, true, false);
        closeButtonLayoutData.widthHint = 20;
        closeButtonLayoutData.heightHint = 20;
        closeButton.setLayoutData(closeButtonLayoutData);
        closeButton.setText("X");
        closeButton.setCursor(popupShell.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
        closeButton.addSelectionListener(new CloseButtonListener(this));
    }

    private void addMessagePanel(Shell popupShell, Display display) {
        Composite messagePanel = new Composite(popupShell, SWT.NONE);
        messagePanel.setLayout(new GridLayout(1, false));

        Label text = new Label(messagePanel, SWT.WRAP);
        text.setForeground(display.getSystemColor(SWT.COLOR_INFO_FOREGROUND));
        text.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
        // Removes everything from a '<' to the next '>', so "<b>Update</b> ready" becomes "Update
        // ready".
        text.setText(this.notification.getMessage().replaceAll("\\<[^>]*>",""));
        GridData messageGridData = new GridData(SWT.FILL, SWT.TOP, true, true);
        messageGridData.widthHint=350;
        text.setLayoutData(messageGridData);

        Composite actionButtonsComposite = new Composite(messagePanel, SWT.TOP);
        // One column per option puts all option buttons on a single row, in option order.
        GridLayout actionButtonsGridLayout = new GridLayout(this.notification.getOptions().size(), false);
        actionButtonsGridLayout.marginWidth = 0;
        actionButtonsComposite.setLayout(actionButtonsGridLayout);
        this.notification.getOptions().stream().forEach(option -> {
            Button optionButton = new Button(actionButtonsComposite, SWT.NONE);
            optionButton.setText(option.getKey());
            optionButton.setLayoutData(new GridData(SWT.LEFT, SWT.NONE, false, false));
            optionButton.setCursor(popupShell.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
            // Each button gets its own listener, which holds the option that the button executes.
            optionButton.addSelectionListener(new OptionButtonListener(this, option));
        });
    }

    private static Shell getActiveShell() {
        return PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow()
                .getShell();
    }

    /**
     * Runs the same open, focus and timeout sequence as the nested task in show, for a popup that
     * is already built.
     */
    private void openOnDisplay() {
        Display currentDisplay = Display.getDefault();
        currentDisplay.asyncExec(() -> {
            try {
                this.shell.open();
                this.parentShell.setFocus();
                this.timer.schedule(new PopupTimeoutTask(this, currentDisplay), dismissDelay);
            } catch (Exception e) {
                this.logger.error("Failed to show notification", e);
            }
        });
    }

    /**
     * Can also be reached from the timeout after the popup was already closed. The isDisposed
     * check stops that second call from disposing the shell again.
     */
    private void dismiss(Shell shell) {
        this.parentShell.removeControlListener( this );
        this.parentShell.removeShellListener( this );
        if ( !shell.isDisposed() ) {
            shell.dispose();
        }
    }

    private static void positionBottomRight(Shell shell) {
        Rectangle shellSize = shell.getBounds();

        // determine location for new shell
        IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        Rectangle parentSize = workbenchWindow.getShell().getBounds();
        int locationX, locationY;

        // Leaves a 15-pixel margin on the right and 30 on the bottom. For example, a window at x 0
        // with width 1000 and a popup 400 wide gives x 585; with window height 800 and a popup 100
        // high, y is 670.
        locationX = parentSize.x + parentSize.width - shellSize.width - 15;
        locationY = parentSize.y + parentSize.height - shellSize.height - 30;

        shell.setLocation(locationX, locationY);
    }

    private void setShellVisible(boolean visible) {
        this.shell.setVisible( visible );
    }

    // ControlListener implementation

    /*
     * @see
     * org.eclipse.swt.events.ControlListener#controlResized(org.
     * eclipse.swt.events.ControlEvent)
     */
    public void controlResized(ControlEvent event) {
        // Repositions against the active window's bounds whenever the parent shell resizes.
        positionBottomRight(this.shell);
    }

    /*
     * @see
     * org.eclipse.swt.events.ControlListener#controlMoved(org.eclipse
     * .swt.events.ControlEvent)
     */
    public void controlMoved(ControlEvent event) {
        positionBottomRight(this.shell);
    }

    // ShellListener implementation

    /*
     * (non-Javadoc)
     *
     * @see
     * org.eclipse.swt.events.ShellListener#shellClosed(org.eclipse.
     * swt.events.ShellEvent)
     */
    public void shellClosed(ShellEvent event) {
        // The popup is dismissed together with its parent shell.
        dismiss(this.shell);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.eclipse.swt.events.ShellListener#shellActivated(org.eclipse
     * .swt.events.ShellEvent)
     */
    public void shellActivated(ShellEvent event) {
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.eclipse.swt.events.ShellListener#shellDeactivated(org.eclipse
     * .swt.events.ShellEvent)
     */
    public void shellDeactivated(ShellEvent event) {
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.eclipse.swt.events.ShellListener#shellIconified(org.eclipse.
     * swt.events.ShellEvent)
     */
    public void shellIconified(ShellEvent event) {
        // Hides the popup instead of disposing it, so restoring the window shows it again; the
        // pending timeout still applies.
        setShellVisible(false);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.eclipse.swt.events.ShellListener#shellDeiconified(org.eclipse
     * .swt.events.ShellEvent)
     */
    public void shellDeiconified(ShellEvent event) {
        setShellVisible(true);
    }

    private static class CloseButtonListener extends SelectionAdapter {
        private final NotificationPopup popup;

        CloseButtonListener(NotificationPopup popup) {
            this.popup = popup;
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            // Only dismisses. The pending timeout still fires later and finds the shell already
            // disposed.
            popup.dismiss(popup.shell);
        }
    }

    private static class OptionButtonListener extends SelectionAdapter {
        private final NotificationPopup popup;
        private final NotificationOption option;

        OptionButtonListener(NotificationPopup popup, NotificationOption option) {
            this.popup = popup;
            this.option = option;
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            // The option's request is sent before the popup is dismissed.
            option.execute();
            popup.dismiss(popup.shell);
        }
    }

    /**
     * Runs on the shared timer's thread, so the dismiss is handed to the display.
     */
    private static class PopupTimeoutTask extends TimerTask {
        private final NotificationPopup popup;
        private final Display display;

        PopupTimeoutTask(NotificationPopup popup, Display display) {
            this.popup = popup;
            this.display = display;
        }

        @Override
        public void run() {
            // If the popup was already closed, dismiss finds the shell disposed and only removes
            // the listeners again.
            display.asyncExec(() -> popup.dismiss(popup.shell));
        }
    }
}
