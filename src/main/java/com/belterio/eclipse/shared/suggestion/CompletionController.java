/*
 * Drives inline completions for one editor by listening to document edits, caret moves, the Escape
 * key and content-assist sessions, and deciding whether the current suggestion advances, is
 * dropped or is replaced. When a typed character matches the start of the suggestion, the session
 * is rebuilt with the shortened completion. Otherwise the session is disposed and a new request
 * goes to the binary on a worker thread. Its result comes back to the UI thread as a
 * GhostTextOverlay, unless the document or caret changed in the meantime. Drops are reported
 * through SuggestionEvents, and an open content assist or an active snooze suppresses all of this.
 */
package com.belterio.eclipse.shared.suggestion;

import com.belterio.eclipse.shared.chat.EditorSession;
import com.belterio.eclipse.shared.api.binary.BelterioBinary;
import com.belterio.eclipse.shared.api.binary.requests.Completion;
import com.belterio.eclipse.shared.api.binary.requests.CompletionsRequest;
import com.belterio.eclipse.shared.api.binary.requests.CompletionsResponse;
import com.belterio.eclipse.shared.api.binary.requests.SuggestionDroppedRequest.SuggestionDroppedReason;
import com.belterio.eclipse.shared.api.services.SnoozeService;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension4;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.contentassist.ContentAssistEvent;
import org.eclipse.jface.text.contentassist.ICompletionListener;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.source.ISourceViewerExtension4;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CaretEvent;
import org.eclipse.swt.custom.CaretListener;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.texteditor.ITextEditorExtension3;

public class CompletionController
		implements IDocumentListener, ICompletionListener, CaretListener, KeyListener {
    /**
     * Edits that insert both characters of a pair at once. documentChanged treats them as typing
     * the first character and moves the second character onto the completion's old suffix.
     */
    private static List<String> autoPairs = Arrays.asList("()", "[]", "\"\"");
	private static Logger log = LogManager.getLogger(CompletionController.class);
	/**
	 * Matches a rest-of-line made only of closing brackets or quotes, optionally one of : { ; ,
	 * and whitespace. For example ");" and "  }" match, but "foo)" does not, and suggestions
	 * continue only at such positions.
	 */
	private static Pattern closingPattern = Pattern.compile("^\\s*[)}\\]\"'`]*\\s*[:{;,]?\\s*$");

	private StyledText textWidget;
	/**
	 * Worker threads for binary requests; they are shut down by the dispose listener below.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(10);
	private TextViewer viewerExtension;
	private ITextEditorExtension3 editor;
	private IDocument document;
	private IPath filePath;
    private ITextViewer viewer;

	private BelterioBinary binary;
	/**
	 * Set between assistSessionStarted and assistSessionEnded; while it is true, handleTyping
	 * returns early and isStale rejects any late response.
	 */
	private boolean sessionActive;

	public CompletionController(
			IDocument document, ITextEditorExtension3 editor, ITextViewer textViewer,
			TextViewer viewerExtension, IPath filePath, BelterioBinary binary) {
		this.editor = editor;
		this.document = document;
        this.viewer = textViewer;
		this.viewerExtension = viewerExtension;
		this.binary = binary;
		this.filePath = filePath;
		this.textWidget = textViewer.getTextWidget();
		this.sessionActive = false;

		// Posted with asyncExec so the widget listeners are attached on the UI thread, whatever
		// thread builds the controller.
		textWidget.getDisplay().asyncExec(() -> {
			textWidget.addCaretListener(this);
			textWidget.addKeyListener(this);
			// Closing the editor disposes its widget: the document listener and the worker threads
			// go with it.
			textWidget.addDisposeListener(e -> {
				document.removeDocumentListener(this);
				executor.shutdown();
			});
        });

		// The plain text editor's viewer has no content assistant, so no facade.
		if (textViewer instanceof ISourceViewerExtension4 && ((ISourceViewerExtension4) textViewer).getContentAssistantFacade() != null) {
			((ISourceViewerExtension4) textViewer)
					.getContentAssistantFacade()
					.addCompletionListener(this);
        }
    }

	@Override
	public void assistSessionStarted(ContentAssistEvent event) {
        // Opening the content-assist popup removes any inline suggestion, so the two never show at
        // once.
        this.sessionActive = true;
		EditorSession.disposeInstance();
    }

	@Override
	public void assistSessionEnded(ContentAssistEvent event) {
        this.sessionActive = false;
        // After content assist closes, a new suggestion is sought only when the caret sits before
        // closing characters. The empty text stands for "nothing typed".
        int widgetOffset = textWidget.getCaretOffset();
        int modelOffset = viewerExtension.widgetOffset2ModelOffset(textWidget.getCaretOffset());
        if (!isAtClosingPosition(modelOffset)) {
            EditorSession.disposeInstance();
            return;
        }
        // Documents without IDocumentExtension4 give a null stamp, which is replaced here by
        // UNKNOWN_MODIFICATION_STAMP.
        this.handleTyping("", modelOffset, widgetOffset, Optional.ofNullable(this.getModificationStamp()).orElse(IDocumentExtension4.UNKNOWN_MODIFICATION_STAMP));
    }

	@Override
	public void documentChanged(DocumentEvent event) {
        String text = event.getText();

        // For "()" the text becomes "(" and ")" is prepended to old_suffix, so the suffix removed
        // on apply also covers the closer the editor inserted.
        if (autoPairs.contains(text)) {
            text = String.valueOf(event.getText().charAt(0));
            EditorSession session = EditorSession.getInstance();
            if (session != null) {
				session.getManager()
                    .getCompletion().response
                    .old_suffix = event.getText().charAt(1) + session.getManager()
                        .getCompletion().response.old_suffix;
            }
        }

        // Position just after the inserted text: typing "a" at offset 10 gives 11. For a deletion
        // the text is empty, so it equals the change offset.
        int modelOffset = event.getOffset() + text.length();
		int changeOffset = event.getOffset();
		int widgetOffset = viewerExtension.modelOffset2WidgetOffset(modelOffset);
		long stamp = event.getModificationStamp();

		if (this.shouldDismiss(text, modelOffset, changeOffset)) {
            EditorSession.disposeInstance();
            return;
        }

		this.handleTyping(text, modelOffset, widgetOffset, stamp);
    }

	private boolean isActiveOrSnoozed() {
		return sessionActive || SnoozeService.getInstance().isSnoozed();
    }

	/**
	 * Either advances the live suggestion by one typed character or disposes it and asks the
	 * binary for a fresh one, checking staleness before showing the result.
	 */
	private void handleTyping(
		String text,
		int modelOffset,
		int widgetOffset,
		long stamp
	) {
		if (isActiveOrSnoozed()) {
            return;
		}

		// A newline always ends the current session, so control falls through to a fresh request.
		if (text.startsWith("\n") || text.startsWith("\r")) {
            EditorSession.disposeInstance();
        }

		EditorSession session = EditorSession.getInstance();
		if (session != null) {
			Completion completion = session.getManager().getCompletion();
			// The typed text matches the suggestion's start, so one character is dropped and the
			// overlay is updated in place. For example, suggestion "foo" after typing "f" becomes
			// "oo".
			if (completion.text.startsWith(text)) {
				completion.text = completion.text.substring(1);
				EditorSession.create(
					session.getManager().update(
						completion,
						widgetOffset,
						this.getLineSuffixOrEmpty(modelOffset)
					),
					document,
					modelOffset,
					filePath
				);
				// Runs on a worker thread; the returned response is not used here.
				executor.submit(() -> this.requestCompletions(modelOffset));
				return;
			} else {
				// A mismatch is reported as dropped, then falls through to dispose and a new
				// request.
				SuggestionEvents.sendDroppedEvent(
					session.getManager().getCompletion(),
					filePath,
					SuggestionDroppedReason.UserNotTypedAsSuggested
				);
			}
		}
		EditorSession.disposeInstance();

		// Read the caret on the UI thread, then request completions in the background
		Display.getDefault().asyncExec(() -> {
			if (textWidget.isDisposed()) return;
			int caret = textWidget.getCaretOffset();
			int caretModelOffset = viewerExtension.widgetOffset2ModelOffset(caret);


			executor.submit(() -> {
				try {
					CompletionsResponse completions = requestCompletions(caretModelOffset);

					// Back on the UI thread, the response is shown only if nothing changed since
					// the request; see isStale.
					Display.getDefault().asyncExec(() -> {
						if (isStale(stamp, caretModelOffset)) return;
						EditorSession.disposeInstance();

						if (completions.completions.length > 0) {
							// Only the first completion in the response is shown.
							Completion completion = completions.completions[0];
							EditorSession.create(
								new GhostTextOverlay(
									caret,
									completion,
									getLineSuffixOrEmpty(modelOffset),
									this.viewer,
									editor
								),
								document,
								caretModelOffset,
								filePath
							);
							SuggestionEvents.sendShownEvent(completion, filePath);
                        }
                    });
                } catch (Exception e) {
					log.error("Failed to show completion", e);
                }
            });
        });
    }

	/**
	 * Stale when content assist or snooze is active, when the document stamp differs (checked only
	 * if a stamp is available), or when the caret left the requested offset.
	 */
	private boolean isStale(long stamp, int modelOffset) {
        Long newStamp = getModificationStamp();
		if (isActiveOrSnoozed()
			|| (newStamp != null && newStamp != stamp)
			|| getOffset() != modelOffset) {
            return true;
        }
        return false;
    }

	private int getOffset() {
        int caret = textWidget.getCaretOffset();
        int modelOffset = viewerExtension.widgetOffset2ModelOffset(caret);
        return modelOffset;
    }

	/**
	 * Sends the whole document split at the offset. An offset at the end gives an empty "after",
	 * and an offset out of range throws BadLocationException.
	 */
	private CompletionsResponse requestCompletions(int modelOffset) throws BadLocationException {
		CompletionsRequest request = new CompletionsRequest();
		request.before = document.get(0, modelOffset);
		int docLength = document.getLength();
		request.after = modelOffset >= docLength ? "" : document.get(modelOffset, docLength - modelOffset);
		request.fullFilename = filePath.makeAbsolute().toOSString();

		return binary.requestCompletions(request);
	}

	private Long getModificationStamp() {
		return document instanceof IDocumentExtension4
			? ((IDocumentExtension4) document).getModificationStamp()
			: null;
	}

	/**
	 * Newlines and auto-pairs never dismiss here. A deletion dismisses and reports TextDeletion, a
	 * multi-character insert such as a paste dismisses silently, and a single character survives
	 * only if matchesTypedText holds.
	 */
	private boolean shouldDismiss(String text, int modelOffset, int changeOffset) {
		if (
			!text.startsWith("\n") &&
			!text.startsWith("\r") &&
			!autoPairs.contains(text)
		) {
			if (text.length() <= 0) {
				EditorSession session = EditorSession.getInstance();
				if (session != null) {
					SuggestionEvents.sendDroppedEvent(session.getManager().getCompletion(), filePath, SuggestionDroppedReason.TextDeletion);
				}
		        return true;
			} else if (text.length() > 1) {
				return true;
			}
			return !matchesTypedText(text, modelOffset, changeOffset);
		}
        return false;
    }

	private boolean matchesTypedText(String text, int modelOffset, int changeOffset) {
		return (
			modelOffset >= 0 &&
			changeOffset <= modelOffset &&
			isAtClosingPosition(modelOffset) &&
			isNonEmpty(text) &&
			isShortText(text)
		);
	}

	/**
	 * Any failure, such as an offset outside the document, counts as not being at a closing
	 * position.
	 */
	private boolean isAtClosingPosition(int offset) {
		try {
			return closingPattern.matcher(getLineSuffix(offset)).matches();
		} catch (Exception e) {
			return false;
		}
	}

	private String getLineSuffixOrEmpty(int offset) {
		try {
			return getLineSuffix(offset);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Text from the offset to the end of its line, without the line delimiter. For a line "foo();"
	 * starting at 20, offset 23 gives "();".
	 */
	private String getLineSuffix(int modelOffset) throws BadLocationException {
		IRegion lineInfo = document.getLineInformationOfOffset(modelOffset);
		String lineText = document.get(lineInfo.getOffset(), lineInfo.getLength());
		int lineNumber = document.getLineOfOffset(modelOffset);
		// As in DocumentText, an offset at line start returns the whole line.
		int relativeOffset = modelOffset - document.getLineOffset(lineNumber);

		return lineText.substring(relativeOffset);
	}

	private static boolean isNonEmpty(String text) {
		return text.length() >= 0 && !text.equals("");
	}

	private static boolean isShortText(String text) {
		// Measured after trim, so a lone space counts as short.
		return text.trim().length() <= 1;
	}

	@Override
	public void selectionChanged(ICompletionProposal proposal, boolean smartToggle) {}

	@Override
	public void caretMoved(CaretEvent event) {
		// The widget moves the caret while it applies an edit (a backspace), before documentChanged
		// sees it; the caret is checked once the edit is done, so documentChanged reports edits.
		textWidget.getDisplay().asyncExec(() -> checkCaret(textWidget.getCaretOffset()));
	}

	/**
	 * Keeps the session when the caret is at the session offset or one past it on the same line.
	 * With the session at 40, a caret at 41 keeps it and 42 drops it with CaretMoved.
	 */
	private void checkCaret(int caretOffset) {
		EditorSession session = EditorSession.getInstance();
		if (session == null) {
			return;
		}
		int docOffset = session.getManager().getOffset();
		int docLine = textWidget.getLineAtOffset(docOffset);
		int caretLine = textWidget.getLineAtOffset(caretOffset);

		if ((caretOffset == docOffset || caretOffset == docOffset + 1) && docLine == caretLine) {
			return;
		}

		if (session != null) {
			SuggestionEvents.sendDroppedEvent(session.getManager().getCompletion(), filePath, SuggestionDroppedReason.CaretMoved);
		}
		EditorSession.disposeInstance();
	}

	@Override
	public void documentAboutToBeChanged(DocumentEvent event) {}

	@Override
	public void keyPressed(KeyEvent event) {
		// Only Escape matters here: it cancels the suggestion and reports ManualCancel.
		if (event.keyCode != SWT.ESC) {
			return;
		}
		EditorSession session = EditorSession.getInstance();
		if (session != null) {
			SuggestionEvents.sendDroppedEvent(session.getManager().getCompletion(), filePath, SuggestionDroppedReason.ManualCancel);
		}
		EditorSession.disposeInstance();
	}

	@Override
	public void keyReleased(KeyEvent event) {
	}

}
