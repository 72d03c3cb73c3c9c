/*
 * Watches one editor's document, caret, keys and content-assist sessions to decide when to fetch
 * an inline completion from the binary and when to drop the current one. Edits flow from
 * documentChanged through shouldDismiss into updateCompletion. Typing the next character of the
 * active completion trims it in place. Any other accepted edit schedules a fetch: the UI thread
 * reads the caret, a pool thread calls the binary, and the UI thread checks isStale before showing
 * the first result. An open content-assist popup or snooze blocks requests, while caret moves,
 * Escape, deletions and mismatched typing dismiss the suggestion.
 */
package com.belterio.eclipse.shared.completion;

import com.belterio.eclipse.shared.suggestion.CompletionSession;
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
import org.eclipse.jface.text.ITextViewerExtension5;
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

public class CompletionTrigger implements IDocumentListener, ICompletionListener, CaretListener, KeyListener {
  private static Logger log = LogManager.getLogger(CompletionTrigger.class);

  /**
   * Matches a rest of line made only of closing brackets or quotes, then at most one of ":{;,"
   * with any whitespace around them. Examples: "", ")", "});" and ") {" match, while "foo)" does
   * not.
   */
  private static Pattern trailingPunctuationPattern = Pattern.compile("^\\s*[)}\\]\"'`]*\\s*[:{;,]?\\s*$");
  /**
   * These are pairs the editor inserts together when only the opening character is typed, so they
   * are handled as one typed character.
   */
  private static List<String> autoClosePairs = Arrays.asList("()", "[]", "\"\"");

  /**
   * Pool threads run the blocking binary calls; the pool is shut down when the widget is disposed.
   */
  private ExecutorService executor = Executors.newFixedThreadPool(10);

  private ITextEditorExtension3 editor;
  private IPath filePath;
  private IDocument document;
  private ITextViewer viewer;
  private ITextViewerExtension5 viewerExtension;
  private BelterioBinary binary;

  private StyledText textWidget;
  /**
   * True from assistSessionStarted until assistSessionEnded, and used by isBlocked.
   */
  private boolean sessionActive;

  public CompletionTrigger(IDocument document, ITextEditorExtension3 editor,
                           ITextViewer viewer, ITextViewerExtension5 viewerExtension,
                           IPath filePath, BelterioBinary binary) {
    this.editor = editor;
    this.document = document;
    this.viewer = viewer;
    this.viewerExtension = viewerExtension;
    this.binary = binary;
    this.filePath = filePath;
    textWidget = viewer.getTextWidget();
    sessionActive = false;

    // Widget listener registration is deferred to the widget's display thread.
    textWidget.getDisplay().asyncExec(() -> {
      textWidget.addCaretListener(this);
      textWidget.addKeyListener(this);
      // Closing the editor disposes its widget: the document listener and the worker threads go
      // with it.
      textWidget.addDisposeListener(e -> {
        document.removeDocumentListener(this);
        executor.shutdown();
      });
    });

    // Only viewers with a content-assistant facade report popup sessions; for the others,
    // sessionActive never becomes true.
    if (viewer instanceof ISourceViewerExtension4) {
      ISourceViewerExtension4 sourceViewer = (ISourceViewerExtension4) viewer;
      sourceViewer.getContentAssistantFacade().addCompletionListener(this);
    }
  }

  @Override
  public void assistSessionStarted(ContentAssistEvent event) {
    // Blocks new requests while the popup is open and clears any inline suggestion so the two do
    // not overlap.
    sessionActive = true;
    CompletionSession.dismiss();
  }

  @Override
  public void assistSessionEnded(ContentAssistEvent event) {
    sessionActive = false;

    // after the content assist popup closes, only request a suggestion
    // if the rest of the line is closing characters
    int widgetOffset = textWidget.getCaretOffset();
    // Both offsets come from the caret; the model offset maps the widget position back through any
    // folding or projection.
    int modelOffset = viewerExtension.widgetOffset2ModelOffset(textWidget.getCaretOffset());
    if (!isLineCloseOnly(modelOffset)) {
      CompletionSession.dismiss(); // otherwise - reset
      // Otherwise the empty-text update below acts like typing nothing at the caret and takes the
      // normal fetch path.
      return;
    }

    // simulate typing with an empty string to trigger completions (in supported cases)
    updateCompletion("", modelOffset, widgetOffset, Optional.ofNullable(getModificationStamp()).orElse(IDocumentExtension4.UNKNOWN_MODIFICATION_STAMP));
  }

  @Override
  public void documentChanged(DocumentEvent event) {
    String text = event.getText();

    // An auto-inserted pair is reduced to its opening character. Its closing character is
    // prepended to the active completion's old_suffix, so the suffix still matches the text after
    // the caret. Example: typing "(" inserts "()", text becomes "(" and old_suffix gains a leading
    // ")".
    if (autoClosePairs.contains(text)) {
      text = String.valueOf(event.getText().charAt(0));
      CompletionSession session = CompletionSession.getActive();
      if (session != null) {
        session.getProposal().getCompletion().response.old_suffix =
          event.getText().charAt(1) + session.getProposal().getCompletion().response.old_suffix;
      }
    }

    // The offset just past the inserted text. Example: "a" inserted at 10 gives 11. For a deletion
    // the text is empty, so this equals the change offset.
    int modelOffset = event.getOffset() + text.length();
    int offset = event.getOffset();
    int widgetOffset = viewerExtension.modelOffset2WidgetOffset(modelOffset);
    long modificationStamp = event.getModificationStamp();

    if (shouldDismiss(text, modelOffset, offset)) {
      CompletionSession.dismiss();
      return;
    }
    // The event's modification stamp travels with the request so that isStale can later detect
    // further edits.
    updateCompletion(text, modelOffset, widgetOffset, modificationStamp);
  }

  private boolean isBlocked() {
    return sessionActive || SnoozeService.getInstance().isSnoozed();
  }

  private void updateCompletion(String text, int modelOffset, int widgetOffset, long modificationStamp) {
    if (isBlocked()) {
      return;
    }

    // A newline clears the old suggestion but still goes on to request a new one.
    if (text.startsWith("\n") || text.startsWith("\r")) {
      // reset prev completion on new lines
      CompletionSession.dismiss();
    }

    CompletionSession session = CompletionSession.getActive();
    if (session != null) {
      Completion completion = session.getProposal().getCompletion();
      // The typed character matches the start of the active completion, so one character is
      // removed and the shortened completion is shown again at the new widget offset. Example: the
      // text "tln(x)" becomes "ln(x)" after the user types "t".
      if (completion.text.startsWith(text)) {
        completion.text = completion.text.substring(1);
        CompletionSession.show(session.getProposal().withCompletion(completion, widgetOffset, getLineSuffixOrEmpty(modelOffset)),
          document, modelOffset, filePath);

        executor.submit(() -> fetchCompletions(modelOffset));
        return;
      } else {
        // Mismatched typing records a drop, then falls through to dismiss and fetch afresh.
        CompletionEvents.sendSuggestionDropped(
                session.getProposal().getCompletion(),
                filePath,
                SuggestionDroppedReason.UserNotTypedAsSuggested);
      }
    }
    CompletionSession.dismiss();

    // The caret is read later on the UI thread, so the fetch targets where the caret is then
    // rather than the event's offset.
    Display.getDefault().asyncExec(() -> {
      if (textWidget.isDisposed()) {
        return;
      }
      int newWidgetOffset = textWidget.getCaretOffset();
      int newModelOffset = viewerExtension.widgetOffset2ModelOffset(newWidgetOffset);
      executor.submit(() -> {
        try {
          // The binary call blocks on the pool thread; showing the result goes back to the UI
          // thread.
          CompletionsResponse completionsResponse = fetchCompletions(newModelOffset);
          Display.getDefault().asyncExec(() -> {
            // Clears whatever is showing before the stale check, so a stale response still removes
            // the old suggestion.
            CompletionSession.dismiss();
            // The response is discarded if the document changed since the triggering event, the
            // caret moved from the fetched offset, or requests are now blocked.
            if (isStale(modificationStamp, newModelOffset)) {
              return;
            }
            // Only the first completion returned is shown and reported.
            if (completionsResponse.completions.length > 0) {
              Completion completion = completionsResponse.completions[0];
              CompletionSession.show
                (new CompletionProposal(newWidgetOffset, completion,
                                        getLineSuffixOrEmpty(modelOffset),
                                        viewer, editor),
                 document, newModelOffset, filePath);
              CompletionEvents.sendSuggestionShown(completion, filePath);
            }
          });
        } catch (Exception e) {
          // Also covers BadLocationException when the fetched offset no longer fits the document.
          log.error("Failed to show completion", e);
        }
      });
    });
  }

  /**
   * getModificationStamp returns null for documents without IDocumentExtension4; the stamp
   * comparison is then skipped and only the caret and block checks apply.
   */
  private boolean isStale(long stamp, int modelOffset) {
    Long modificationStamp = getModificationStamp();
    int newWidgetOffset = textWidget.getCaretOffset();
    int newModelOffset = viewerExtension.widgetOffset2ModelOffset(newWidgetOffset);
    boolean stale = isBlocked()
            || (modificationStamp != null && modificationStamp != stamp)
            || newModelOffset != modelOffset;
    return stale;
  }

  private int getCaretModelOffset() {
    int newWidgetOffset = textWidget.getCaretOffset();
    return viewerExtension.widgetOffset2ModelOffset(newWidgetOffset);
  }

  private CompletionsResponse fetchCompletions(int originalModelOffset) throws BadLocationException {
    CompletionsRequest completionsRequest = new CompletionsRequest();
    // Sends the whole document split at the offset; "after" is empty when the offset is at or past
    // the end.
    completionsRequest.before = document.get(0, originalModelOffset);
    completionsRequest.after =
            originalModelOffset < document.getLength() ?
                    document.get(originalModelOffset,
                            document.getLength() - originalModelOffset) : "";
    completionsRequest.fullFilename = filePath.makeAbsolute().toOSString();
    return binary.requestCompletions(completionsRequest);
  }

  private Long getModificationStamp() {
    return document instanceof IDocumentExtension4
            ? ((IDocumentExtension4) document).getModificationStamp()
            : null;
  }

  /**
   * Returns true when the change must end the suggestion. Newlines and auto-close pairs are never
   * dismissed here. An empty text counts as a deletion and records a TextDeletion drop.
   * Multi-character input such as a paste dismisses. A single character survives only when
   * isSimpleTyping holds.
   */
  private boolean shouldDismiss(String text, int modelOffset, int changeOffset) {
    if (text.startsWith("\n") || text.startsWith("\r") || autoClosePairs.contains(text)) {
      return false;
    }

    if (text.length() <= 0) {
      CompletionSession session = CompletionSession.getActive();
      if (session != null) {
        CompletionEvents.sendSuggestionDropped(
                session.getProposal().getCompletion(),
                filePath,
                SuggestionDroppedReason.TextDeletion);
      }
      // deletion - dismiss completions
      return true;
    } else if (text.length() > 1) {
      // more than 1 character pattern - dismiss completions
      return true;
    } else if (!isSimpleTyping(text, modelOffset, changeOffset)) {
      return true;
    }

    return false;
  }

  private boolean isSimpleTyping(String text, int offset, int changeOffset) {
    if (offset < 0 || changeOffset > offset) {
      return false;
    }

    // Typing counts as simple only when the rest of the line holds just closing characters and the
    // text trims to at most one character, so a typed space also passes.
    return isLineCloseOnly(offset)
            && isNonEmpty(text)
            && isSingleCharacter(text);
  }

  /**
   * A bad offset or any other failure counts as "not close-only", which leads to a dismiss rather
   * than a request.
   */
  private boolean isLineCloseOnly(int offset) {
    try {
      String lineSuffix = getLineSuffix(offset);
      return trailingPunctuationPattern.matcher(lineSuffix).matches();
    } catch (Exception e) {
      return false;
    }
  }

  private String getLineSuffixOrEmpty(int modelOffset) {
    try {
      return getLineSuffix(modelOffset);
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * Returns the text from the offset to the end of its line, without the line delimiter. Example:
   * the line "foo(bar)" at document offset 20 with offset 27 gives ")".
   */
  private String getLineSuffix(int offset) throws BadLocationException {
    IRegion startLine = document.getLineInformationOfOffset(offset);
    String line = document.get(startLine.getOffset(),startLine.getLength());
    int row = document.getLineOfOffset(offset);
    return line.substring(offset - document.getLineOffset(row));
  }

  private static boolean isNonEmpty(String text) {
    return (text.length() >= 0 && !text.equals(""));
  }

  private static boolean isSingleCharacter(String text) {
    String trimmedString = text.trim();
    return trimmedString.length() <= 1;
  }


  @Override
  public void selectionChanged(ICompletionProposal proposal, boolean smartToggle) {
  }

  @Override
  public void caretMoved(CaretEvent event) {
    CompletionSession session = CompletionSession.getActive();
    if (session == null) {
      return;
    }
    // The proposal offset is a widget offset, so it is compared with widget caret offsets and
    // widget line numbers.
    int completionStartOffset = session.getProposal().getOffset();
    int startLine = textWidget.getLineAtOffset(completionStartOffset);
    int caretLine = textWidget.getLineAtOffset(event.caretOffset);
    // The caret is allowed to stay at the start or one character past it, which covers the caret
    // advancing over a typed character.
    if ((event.caretOffset == completionStartOffset || event.caretOffset == completionStartOffset + 1)
            && startLine == caretLine) {
      // caret is at the completion start or one character after it, on the same line
      return;
    }
    if (session != null) {
      CompletionEvents.sendSuggestionDropped(
              session.getProposal().getCompletion(),
              filePath,
              SuggestionDroppedReason.CaretMoved);
    }
    CompletionSession.dismiss();
  }

  @Override
  public void keyPressed(KeyEvent e) {
    // Escape is the only key handled; it records a ManualCancel drop and dismisses.
    if (e.keyCode == SWT.ESC) {
      CompletionSession session = CompletionSession.getActive();
      if (session != null) {
        CompletionEvents.sendSuggestionDropped(
                session.getProposal().getCompletion(),
                filePath,
                SuggestionDroppedReason.ManualCancel);
      }
      CompletionSession.dismiss();
    }
  }

  @Override
  public void keyReleased(KeyEvent e) {
  }

  /**
   * Only documentChanged is used; the document is already updated when it runs, so offsets and
   * suffixes reflect the edit.
   */
  @Override
  public void documentAboutToBeChanged(DocumentEvent event) {
  }
}
