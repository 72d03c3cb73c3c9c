/*
 * Finds code elements and files whose names start with a query, ignoring case, and reads source
 * text back by line and column range. getWorkspaceSymbols first walks the source roots of each
 * project with the Java nature. It parses each compilation unit into a syntax tree and collects
 * types, methods and fields that match, while one shared counter caps the total at maxResults.
 * Symbols from the file at currentFilePath are kept apart from the rest. Any unused quota is then
 * filled with files from the project of the active editor. The getFileContent overloads read a
 * whole file, or the text inside a range such as those built by getWorkspaceSymbolRange.
 */
package com.belterio.eclipse.shared.api.services;

import com.belterio.eclipse.shared.api.chat.WorkspaceSymbol;
import com.belterio.eclipse.shared.api.chat.WorkspaceSymbolKind;
import com.belterio.eclipse.shared.api.chat.WorkspaceSymbolRange;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class SymbolsService {
    private static SymbolsService instance = null;

    /**
     * Created on the first call and returned on every later call; every method here is static, so
     * the instance carries no state.
     */
    public static SymbolsService getInstance() {
        if (instance == null) {
            instance = new SymbolsService();
        }
        return instance;
    }

    /**
     * Retrieves symbols across the whole workspace that match the given query.
     *
     * @param query the prefix to match symbols against
     * @param maxResults the maximum number of results to return
     * @param currentFilePath workspace opened file
     * @return the matching symbols, split into those of the current file and those of other files
     */
    public static SymbolResult getWorkspaceSymbols(String query, String currentFilePath, int maxResults) {

        var workspace = ResourcesPlugin.getWorkspace();
        // Shared with every visitor below: each added symbol increments it, and each loop level
        // checks it, so the walk stops once maxResults symbols are collected.
        var count = new AtomicInteger(0);
        var currentFileSymbols = new LinkedList<WorkspaceSymbol>();
        var otherFilesSymbols = new LinkedList<WorkspaceSymbol>();

        for (IProject project : workspace.getRoot().getProjects()) {
            if (isJavaProject(project)) {
                // Checked before each project, so no further project is parsed once the cap is
                // reached.
                if (count.get() >= maxResults) {
                    break;
                }
                IJavaProject javaProject = JavaCore.create(project);
                populateWorkspaceSymbolsFromProject(javaProject, query, maxResults, count, currentFilePath, currentFileSymbols, otherFilesSymbols);
            }
        }

        // Example: maxResults 20 with 12 symbols found leaves 8, so at most 8 files are added;
        // file entries go only to otherFilesSymbols and never touch count.
        var missing = maxResults - (currentFileSymbols.size() + otherFilesSymbols.size());
        if (missing > 0) {
            var filesSymbols = getFilesSymbols(query, missing);
            otherFilesSymbols.addAll(filesSymbols);
        }

        return new SymbolResult(currentFileSymbols, otherFilesSymbols);
    }

    private static boolean isJavaProject(IProject project) {
        try {
            // A closed project makes isNatureEnabled throw, and that project is then skipped.
            return project.isNatureEnabled(JavaCore.NATURE_ID);
        } catch (CoreException e) {
            return false;
        }
    }

    /**
     * Each matching file becomes a File-kind symbol carrying its OS path, its project-relative
     * path and a range built with no arguments.
     */
    public static List<WorkspaceSymbol> getFilesSymbols(String query, int maxResults) {
        List<IFile> files = getSourceFilesInProject(query, maxResults);
        List<WorkspaceSymbol> filesSymbols = new LinkedList<>();
        for (var file : files) {
            filesSymbols.add(new WorkspaceSymbol(
                    file.getName(),
                    WorkspaceSymbolKind.File,
                    file.getLocation().toOSString(),
                    file.getProjectRelativePath().toString(),
                    new WorkspaceSymbolRange()));
        }
        return filesSymbols;
    }

    /**
     * Reads the active window on the UI thread through syncExec, which blocks the caller until the
     * runnable finishes; the one-element array carries the window out because a lambda cannot
     * assign a local. The result is empty when there is no window, page or editor, or when the
     * editor input is not a workspace file.
     */
    public static Optional<IProject> getCurrentProject() {
        // The active window is null off the UI thread, where get_symbols runs.
        var window = new IWorkbenchWindow[1];
        Display.getDefault().syncExec(() -> window[0] = PlatformUI.getWorkbench().getActiveWorkbenchWindow());
        return Optional.ofNullable(window[0])
                .map(IWorkbenchWindow::getActivePage)
                .map(IWorkbenchPage::getActiveEditor)
                .filter(editor -> editor.getEditorInput() instanceof IFileEditorInput)
                .map(editor -> ((IFileEditorInput) editor.getEditorInput()).getFile())
                .map(IResource::getProject);
    }

    private static List<IFile> getSourceFilesInProject(String query, int maxResults) {
        // Matched with find() against the full workspace path, so a hit anywhere excludes the
        // file; the entries ending in $ apply only at the path end, e.g. /p/app.log is excluded
        // but /p/app.log.txt is not.
        String excludePattern = "\\.settings|\\.git|\\.DS_Store|\\.log$|\\.tmp$|\\.class$|/node_modules/|/dist/|/out/|/build/|/__pycache__/";
        ArrayList<IFile> sourceFiles = new ArrayList<>();

        getCurrentProject().ifPresent(project -> {
            try {
                project.accept(resource -> {
                    // Returning true for folders and the project lets the walk descend; files have
                    // no members, so false ends that branch.
                    if (resource.getType() != IResource.FILE) {
                        return true; // Continue traversing
                    }

                    // Once maxResults files are held, later files are still visited but not added.
                    if (sourceFiles.size() < maxResults && resource.getName().toLowerCase().startsWith(query.toLowerCase()) && !Pattern.compile(excludePattern).matcher(resource.getFullPath().toString()).find()) {
                        sourceFiles.add((IFile) resource);
                    }

                    return false;
                });
            } catch (CoreException e) {
                // A failing walk keeps whatever files were added before the failure.
                e.printStackTrace();
            }
        });
        return sourceFiles;
    }

    /**
     * Walks source roots, then packages, then compilation units, checking the shared count at each
     * level so the walk ends soon after the cap is reached; a JavaModelException anywhere stops
     * the walk for this project but keeps the symbols already added.
     */
    private static void populateWorkspaceSymbolsFromProject(final IJavaProject project, final String query, int maxResults, AtomicInteger count, String currentFilePath, List<WorkspaceSymbol> currentFileSymbols, List<WorkspaceSymbol> otherFilesSymbols) {
        try {
            for (IPackageFragmentRoot root : project.getPackageFragmentRoots()) {
                if (count.get() >= maxResults) {
                    break;
                }
                
                if (!isSourceRoot(root)) {
                    continue;
                }
                
                for (IJavaElement element : root.getChildren()) {
                    if (count.get() >= maxResults) {
                        break;
                    }
                    
                    if (element instanceof IPackageFragment) {
                        IPackageFragment fragment = (IPackageFragment) element;
                        for (ICompilationUnit unit : fragment.getCompilationUnits()) {
                            if (count.get() >= maxResults) {
                                break;
                            }
                            // A unit without a local file yields no symbols from the parse, so
                            // skipping it below loses nothing.
                            var symbols = getWorkspaceSymbolsFromCompilationUnit(unit, query, maxResults, count).collect(Collectors.toList());
                            IResource resource = unit.getResource();
                            if (resource == null || resource.getLocation() == null)
                                continue;
        
                            String absolutePath = resource.getLocation().toOSString();
                            for (WorkspaceSymbol symbol : symbols) {
                                // Compared ignoring case, so a path that differs from
                                // currentFilePath only in letter case still counts as the current
                                // file; a null currentFilePath sends everything to
                                // otherFilesSymbols.
                                if (absolutePath.equalsIgnoreCase(currentFilePath)) {
                                    currentFileSymbols.add(symbol);
                                } else {
                                    otherFilesSymbols.add(symbol);
                                }
                            }
                        }
                    }
                }
            }
        } catch (JavaModelException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only source roots backed by an accessible resource with a local location qualify; archive
     * and binary roots are skipped, and a model error counts as not a source root.
     */
    private static boolean isSourceRoot(IPackageFragmentRoot root) {
        try {
            IResource resource = root.getResource();
            return root.getKind() == IPackageFragmentRoot.K_SOURCE
            && resource != null
            && resource.getLocation() != null
            && resource.isAccessible();
        } catch (JavaModelException e) {
            return false;
        }
    }

    private static Stream<WorkspaceSymbol> getWorkspaceSymbolsFromCompilationUnit(final ICompilationUnit unit, String query, int maxResults, AtomicInteger count) {
        var symbols = new ArrayList<WorkspaceSymbol>();

        // Bindings are not resolved, so only names and positions are read from the unit's own
        // source.
        ASTParser parser = ASTParser.newParser(AST.JLS15);
        parser.setSource(unit);
        parser.setResolveBindings(false);
        parser.setKind(ASTParser.K_COMPILATION_UNIT);
        CompilationUnit ast = (CompilationUnit) parser.createAST(null);
        IResource resource = unit.getResource();
        if (resource == null || resource.getLocation() == null || resource.getProjectRelativePath() == null)
            return symbols.stream();
            
        String absolutePath = resource.getLocation().toOSString();
        String relativePath = resource.getProjectRelativePath().toString();
        
        ast.accept(new ASTVisitor() {

            @Override
            public boolean visit(MethodDeclaration node) {
                String methodName = node.getName().getIdentifier();
                // The cap is rechecked for each node, because count may already have reached
                // maxResults in earlier units; returning super.visit goes on into the body, so
                // nested and local types and their members are found too.
                if (count.get() < maxResults && methodName.toLowerCase().startsWith(query.toLowerCase())) {
                    symbols.add(new WorkspaceSymbol(
                        methodName,
                        WorkspaceSymbolKind.Method,
                        absolutePath,
                        relativePath,
                        getWorkspaceSymbolRange(ast, node)));
                    count.incrementAndGet();
                }
                return super.visit(node);
            }

            @Override
            public boolean visit(FieldDeclaration node) {
                // Only the first declared variable names the field, so in int a, b; only a can
                // match.
                String fieldName = ((VariableDeclarationFragment) node.fragments().get(0)).getName().getIdentifier();
                if (count.get() < maxResults && fieldName.toLowerCase().startsWith(query.toLowerCase())) {
                    symbols.add(new WorkspaceSymbol(
                        fieldName,
                        WorkspaceSymbolKind.Property,
                        absolutePath,
                        relativePath,
                        getWorkspaceSymbolRange(ast, node)));
                    count.incrementAndGet();
                }
                return super.visit(node);
            }

            @Override
            public boolean visit(TypeDeclaration node) {
                // Enums, records and annotation types are other node kinds and are not collected
                // here; isInterface tells interfaces apart from classes.
                String typeName = node.getName().getIdentifier();
                if (count.get() < maxResults && typeName.toLowerCase().startsWith(query.toLowerCase())) {
                    symbols.add(new WorkspaceSymbol(
                        typeName,
                        node.isInterface() ? WorkspaceSymbolKind.Interface : WorkspaceSymbolKind.Class,
                        absolutePath,
                        relativePath,
                        getWorkspaceSymbolRange(ast, node)));
                    count.incrementAndGet();
                }
                return super.visit(node);
            }

        });

        return symbols.stream();
    }

    /**
     * Lines come back 1-based and columns 0-based from the compilation unit; the end uses start
     * plus length, the offset just past the node, e.g. a node at offset 10 with length 5 ends at
     * the position of offset 15.
     */
    static WorkspaceSymbolRange getWorkspaceSymbolRange(CompilationUnit ast, ASTNode node) {
        int startLine = ast.getLineNumber(node.getStartPosition());
        int startColumn = ast.getColumnNumber(node.getStartPosition());
        int endLine = ast.getLineNumber(node.getStartPosition() + node.getLength());
        int endColumn = ast.getColumnNumber(node.getStartPosition() + node.getLength());
        return new WorkspaceSymbolRange(startLine, startColumn, endLine, endColumn);
    }

    /**
     * Each line gets the platform separator appended, so the original line endings are replaced
     * and non-empty output always ends with one; a read error returns an empty string, the same as
     * an empty file.
     */
    public static String getFileContent(String filePath) {
        var fileContent = new StringBuilder();

        try (var br = new BufferedReader(new FileReader(filePath))) {
        
            String line;
            while ((line = br.readLine()) != null) {
                fileContent.append(line).append(System.lineSeparator());
            }
        } catch (IOException e) {
            return "";
        }

        return fileContent.toString();
    }

    public static String getFileContent(String filePath, WorkspaceSymbolRange range) {
        int startLineNumber = range.getStartLine();
        int startCharIndex = range.getStartCharacter();
        int endLineNumber = range.getEndLine();
        int endCharIndex = range.getEndCharacter();
        var fileContent = new StringBuilder();

        try (LineNumberReader lnr = new LineNumberReader(new FileReader(filePath))) {
        
            // skip lines until start line
            for (int i = 1; i < startLineNumber; i++) {
                lnr.readLine();
            }
            
            if (startLineNumber == endLineNumber) {
                fileContent.append(extractSingleLineContent(lnr, startCharIndex, endCharIndex));
            } else {
                fileContent.append(extractStartLineContent(lnr, startCharIndex));
            
                // Lines between start and end are copied whole; a null means the file ended early
                // and adds nothing.
                for (int i = startLineNumber + 1; i < endLineNumber; i++) {
                    String line = lnr.readLine();
                    if (line != null) {
                        fileContent.append(line).append(System.lineSeparator());
                    }
                }
            
                fileContent.append(extractEndLineContent(lnr, endCharIndex));
            }
        } catch (IOException e) {
            return "";
        }

        return fileContent.toString();
    }

    private static String extractSingleLineContent(LineNumberReader lnr, int startCharIndex, int endCharIndex) throws IOException {
        String line = lnr.readLine();
        if (line == null || line.isEmpty()) {
            return "";
        }
        // The end index is clamped to the line length, but startCharIndex must be no greater than
        // that end or substring throws.
        return line.substring(startCharIndex, Math.min(endCharIndex, line.length()));
    }

    private static String extractStartLineContent(LineNumberReader lnr, int startCharIndex) throws IOException {
        String line = lnr.readLine();
        if (line == null) {
            return "";
        }
        // Keeps the rest of the first line from startCharIndex and ends it with the platform
        // separator, so the middle lines start on a fresh line.
        return line.substring(startCharIndex) + System.lineSeparator();
    }

    private static String extractEndLineContent(LineNumberReader lnr, int endCharIndex) throws IOException {
        String line = lnr.readLine();
        if (line == null) {
            return "";
        }
        // Keeps the last line up to, but not including, endCharIndex, clamped to its length; no
        // separator follows it.
        return line.substring(0, Math.min(endCharIndex, line.length()));
    }

}
