/*
 * Manages the Lines folder under the root folder, which holds lines.txt and the id.png pictures.
 * The folder can be seeded from the example assets packed in the app, or replaced by an imported
 * zip or plain lines.txt. Both ways fill a fresh Lines.tmp folder, validate where needed, and only
 * then swap it in for Lines, cleaning up the temporary folder in a finally block. A lines.txt has
 * one sentence per line: the identifier, whitespace, then the text, which may be empty if a
 * picture stands in for it. check enforces valid, case-insensitively unique identifiers and
 * something to show for each sentence, and reports failures as InvalidFileException with a Problem
 * code.
 */
package com.galvobex.aemus.Read4SpeechExperiments;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Deals with the files of the sentences that are read:
 * their identifiers, texts and pictures, recomposed from the lines.txt file.
 */
final class SentenceFiles
{
  /** The folder, inside the root folder, where the sentences and pictures are kept. */
  static final String LINES_DIR = "Lines";

  /** The file that contains all the sentences. */
  static final String LINES_FILE = "lines.txt";

  /** The folder, inside the APK, where the example sentences that come with the app are included. */
  private static final String EXAMPLE_ASSETS = "example";

  /** The byte order mark, removed from the lines that are read. */
  private static final String BYTE_ORDER_MARK = String.valueOf('\uFEFF');

  /** The file reading and zip reading buffer size. */
  private static final int BUFFER_SIZE = 8192;

  private SentenceFiles() {}  //(the constructor is private to prevent the class from being instantiated)


  /** The root folder where all the files of the experiments are kept. */
  static File rootDir(Context context)
  {
    File dir = context.getExternalFilesDir(null);
    return dir != null? dir : context.getFilesDir();  //(getExternalFilesDir returns null if the external memory is not available)
  }

  /** The folder where the sentences and pictures are kept. */
  static File linesDir(File rootDir)
  {
    return new File(rootDir, LINES_DIR);
  }

  /** The picture (PNG) describing the given sentence, if it has one. */
  static File imageFile(File rootDir, Sentence sentence)
  {
    // The identifier is used verbatim as the file name: id "s01" gives root/Lines/s01.png.
    return new File(linesDir(rootDir), sentence.id + ".png");
  }


  /**
   * Copies the example sentences that come with the app,
   * if there is no sentence file in the root folder yet.
   * Returns true if it did copy anything.
   */
  static boolean ensureLoaded(Context context) throws IOException
  {
    File rootDir = rootDir(context);
    // Only the presence of lines.txt decides. A Lines folder holding pictures but no lines.txt is
    // replaced as a whole.
    if (new File(linesDir(rootDir), LINES_FILE).isFile()) return false;
    
    /* The files are copied to a temporary folder and then swapped with the old one,
       so that the lines folder is not left half copied if something fails. */
    File newDir = newTempDir(rootDir);
    try
    {
      // Each asset name is copied flat into the temporary folder under the same name.
      String[] files = context.getAssets().list(EXAMPLE_ASSETS);
      if (files != null)
        for (String file: files)
          try (InputStream in = context.getAssets().open(EXAMPLE_ASSETS + "/" + file))
          {
            copy(in, new File(newDir, file));
          }
      
      // The swap happens only after every copy has succeeded. Any exception skips it, and the
      // existing folder stays.
      replaceLinesDir(rootDir, newDir);
    }
    finally
    {
      // After a successful swap newDir no longer exists under this name, so this only has work to
      // do after a failure.
      deleteRecursively(newDir);
    }
    // True is returned once the swap has happened, even if the asset folder listed no files.
    return true;
  }

  /**
   * Replaces the Lines folder with the one that is in the given file:
   * either the zip file of the experiment, or the lines.txt file (in which case the folder is left without pictures).
   */
  static Summary importInto(File rootDir, InputStream in, boolean inZip) throws IOException
  {
    /* The files are copied to a temporary folder and then swapped with the old one,
       so that the lines folder is left untouched if something fails. */
    File newDir = newTempDir(rootDir);
    try
    {
      // A plain stream becomes lines.txt directly. A zip must hold lines.txt at its top level,
      // since only newDir/lines.txt is looked for below.
      if (inZip)
        unzip(in, newDir);
      else
        copy(in, new File(newDir, LINES_FILE));
      
      File linesFile = new File(newDir, LINES_FILE);
      if (!linesFile.isFile())
        throw new InvalidFileException(InvalidFileException.Problem.NO_LINES_FILE, null);
      
      List<Sentence> sentences;
      try (Reader reader = new InputStreamReader(new FileInputStream(linesFile), StandardCharsets.UTF_8))
      {
        sentences = parse(reader);
      }
      // check throws before the swap, so an invalid import leaves the current Lines folder
      // untouched.
      Summary summary = check(sentences, newDir);
      
      replaceLinesDir(rootDir, newDir);
      return summary;
    }
    finally
    {
      deleteRecursively(newDir);
    }
  }

  /** Summarizes the sentences file and pictures of a Lines folder. */
  static Summary summarize(File rootDir) throws IOException
  {
    List<Sentence> sentences = read(rootDir);
    // Unlike check, no validation is done here: it only counts the sentences whose PNG exists.
    int withImage = 0;
    for (Sentence sentence: sentences)
      if (imageFile(rootDir, sentence).isFile()) withImage++;
    return new Summary(sentences.size(), withImage);
  }

  /**
   * Checks whether a sentence identifier is valid:
   * only letters, digits, hyphens and underscores are allowed,
   * and it must have between 1 and 100 characters.
   */
  static boolean isValidId(String id)
  {
    // The length is counted in UTF-16 chars, so 100 is measured in chars, not in code points.
    if (id.isEmpty() || id.length() > 100) return false;
    for (int i = 0; i < id.length(); i++)
    {
      char ch = id.charAt(i);
      // Character.isLetterOrDigit also accepts non-ASCII letters, so "año_1" is valid while "s 1"
      // and "s.1" are not.
      if (!(Character.isLetterOrDigit(ch) || ch == '-' || ch == '_')) return false;
    }
    return true;
  }

  /**
   * Checks that a set of sentences is valid, and returns a summary of it.
   * The folder with the pictures is needed to count the sentences that have one,
   * and to make sure that each one shows something (a picture or the text).
   */
  static Summary check(List<Sentence> sentences, File dir) throws InvalidFileException
  {
    if (sentences.isEmpty())
      throw new InvalidFileException(InvalidFileException.Problem.NO_SENTENCES, null);
    
    Set<String> ids = new HashSet<>();
    int withImage = 0;
    for (Sentence sentence: sentences)
    {
      if (!isValidId(sentence.id))
        throw new InvalidFileException(InvalidFileException.Problem.INVALID_ID, sentence.id);
      // Root-locale lowercasing keeps the comparison the same on every device language. As a
      // result "S1" and "s1" count as a duplicate.
      if (!ids.add(sentence.id.toLowerCase(Locale.ROOT)))  //(case-insensitive)
        throw new InvalidFileException(InvalidFileException.Problem.DUPLICATE_ID, sentence.id);
      
      // A picture is enough on its own; an empty text is rejected only when the sentence has no
      // PNG.
      if (new File(dir, sentence.id + ".png").isFile())
        withImage++;
      else if (sentence.text.isEmpty())
        throw new InvalidFileException(InvalidFileException.Problem.NOTHING_TO_SHOW, sentence.id);
    }
    return new Summary(sentences.size(), withImage);
  }

  /** Reads the sentences of a Lines folder, from its file. */
  static List<Sentence> read(File rootDir) throws IOException
  {
    File linesFile = new File(linesDir(rootDir), LINES_FILE);
    // A missing lines.txt makes FileInputStream throw FileNotFoundException.
    try (Reader reader = new InputStreamReader(new FileInputStream(linesFile), StandardCharsets.UTF_8))
    {
      return parse(reader);
    }
  }

  /**
   * Reads a sentences file: one sentence per line, identifier first and the spaces in between,
   * the text of the sentence may be empty (but it will have to be completed by a picture).
   */
  static List<Sentence> parse(Reader reader) throws IOException
  {
    List<Sentence> sentences = new ArrayList<>();
    BufferedReader in = new BufferedReader(reader);
    for (String line; (line = in.readLine()) != null;)
    {
      // Byte order marks are removed wherever they appear, not only at the start, before the line
      // is trimmed. Blank lines are skipped.
      line = line.replace(BYTE_ORDER_MARK, "").trim();
      if (line.isEmpty()) continue;
      
      // The limit of 2 splits only at the first run of whitespace. "s01   Hola  mundo" gives id
      // "s01" and text "Hola  mundo", keeping its inner spaces.
      String[] tokens = line.split("\\s+", 2);
      sentences.add(new Sentence(tokens[0], tokens.length > 1? tokens[1] : ""));
    }
    return sentences;
  }

  /** Deletes a file, or a whole folder with all its contents. */
  static void deleteRecursively(File fileOrDir)
  {
    // Children are deleted first, because File.delete cannot remove a folder that still has
    // content.
    File[] children = fileOrDir.listFiles();  //(a file if children==null)
    if (children != null)
      for (File child: children) deleteRecursively(child);
    // A path that does not exist is a no-op. Failures to delete are not reported.
    fileOrDir.delete();
  }

  /** Creates an empty temporary folder inside the given one. */
  private static File newTempDir(File rootDir) throws IOException
  {
    // The fixed name means a temporary folder left by an earlier aborted run is wiped here.
    File tempDir = new File(rootDir, LINES_DIR + ".tmp");
    deleteRecursively(tempDir);
    
    if (!tempDir.mkdirs()) throw new IOException("Cannot create " + tempDir);
    return tempDir;
  }

  /** Puts a folder with all the sentences and pictures in its place, replacing the one that existed. */
  private static void replaceLinesDir(File rootDir, File newDir) throws IOException
  {
    File linesDir = linesDir(rootDir);
    // Between the delete and the rename there is no Lines folder. If the rename fails, the
    // IOException is thrown with the old folder already gone.
    deleteRecursively(linesDir);
    if (!newDir.renameTo(linesDir)) throw new IOException("Cannot create " + linesDir);
  }

  /** Unzips all the files that are inside the given stream, into the given folder. */
  private static void unzip(InputStream inZip, File dir) throws IOException
  {
    // The trailing separator stops a sibling such as "Lines.tmpX" from passing the prefix test
    // below.
    String path = dir.getCanonicalPath() + File.separator;
    ZipInputStream zipStream = new ZipInputStream(inZip);
    // The stream is not closed here; the caller owns it. Each getNextEntry call moves past the
    // rest of the previous entry.
    for (ZipEntry entry; (entry = zipStream.getNextEntry()) != null;)
    {
      if (entry.getName().startsWith("__MACOSX/")) continue;  //(skip the folders and files that macOS puts in the zips when compressing the folders)
      
      File file = new File(dir, entry.getName());
      // An entry whose name resolves outside the folder, such as "../lines.txt", stops the import
      // with an IOException.
      if (!file.getCanonicalPath().startsWith(path))
        throw new IOException("Zip entry outside the target folder: " + entry.getName());
      
      // Parents are created for file entries as well, since a zip need not list its folders as
      // separate entries.
      File fileDir = entry.isDirectory()? file : file.getParentFile();
      if (fileDir != null && !fileDir.isDirectory() && !fileDir.mkdirs())
        throw new IOException("Cannot create " + fileDir);
      // copy reads only up to the end of the current entry, because ZipInputStream returns -1
      // there.
      if (!entry.isDirectory()) copy(zipStream, file);
    }
  }

  /** Copies the data of a stream to a file; the stream is left open. */
  private static void copy(InputStream in, File file) throws IOException
  {
    byte[] buffer = new byte[BUFFER_SIZE];
    // An existing file of that name is overwritten.
    try (OutputStream out = new FileOutputStream(file))
    {
      for (int len; (len = in.read(buffer)) != -1;)
        out.write(buffer, 0, len);
    }
  }


  /** A problem that makes that a sentences file or a set of sentences cannot be used. */
  static final class InvalidFileException extends IOException
  {
    /** The kind of problem with the sentences file. */
    enum Problem
    {
      /** The zip file does not contain a sentences file. */
      NO_LINES_FILE,

      /** The sentences file has no sentences. */
      NO_SENTENCES,

      /** The identifier of some sentence is not valid. */
      INVALID_ID,

      /** There are two sentences with the same identifier. */
      DUPLICATE_ID,

      /** A sentence has neither a picture nor a text to be shown. */
      NOTHING_TO_SHOW
    }

    /** The kind of problem that has been found. */
    final Problem problem;

    /** The identifier of the sentence that caused the problem, or null. */
    final String sentenceId;

    /** Information about a problem with the sentences file and pictures. */
    InvalidFileException(Problem problem, String sentenceId)
    {
      // The message is the Problem name plus the identifier when there is one, for example
      // "DUPLICATE_ID: s01" or just "NO_SENTENCES".
      super(problem + (sentenceId != null? ": " + sentenceId : ""));
      this.problem = problem;
      this.sentenceId = sentenceId;
    }
  }

  /** Summarizes a set of sentences and pictures. */
  static final class Summary
  {
    /** The number of sentences. */
    final int sentences;

    /** The number of sentences that will be shown with a picture. */
    final int withImage;

    /** Summarizes a set of sentences and pictures. */
    Summary(int sentences, int withImage)
    {
      this.sentences = sentences;
      this.withImage = withImage;
    }
  }
}
