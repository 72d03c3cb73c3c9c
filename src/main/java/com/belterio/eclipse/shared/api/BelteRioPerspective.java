package com.belterio.eclipse.shared.api;

import com.belterio.eclipse.shared.api.chat.ChatView;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class BelteRioPerspective implements IPerspectiveFactory {

    @Override
    public void createInitialLayout(final IPageLayout layout) {
        // The left folder takes a quarter of the window width, next to the editor area.
        final IFolderLayout folder = layout.createFolder(
                "left",
                IPageLayout.LEFT,
                0.25f,
                layout.getEditorArea()
        );

        folder.addView(IPageLayout.ID_PROJECT_EXPLORER);
        // A placeholder keeps the chat out of the layout until it is opened. The id must match the
        // one used by BelterioPlugin.openChat.
        folder.addPlaceholder(ChatView.ID);
    }
}
