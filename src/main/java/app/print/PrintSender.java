package app.print;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import app.print2.ConvertTask;
import app.print2.PrintJobBase;

/**
 * Wraps a PDF in a PJL job: the PJL header for the PDF language, the PDF file, then the job end.
 * The job goes to the PJL job file (AppPaths.testPjlPath).
 */
public class PrintSender extends PrintJobBase {

    public PrintSender(Context context, PrintSettings settings) {
        super(context, settings);
    }

    public ConvertTask.ConvertResult send(String path) {
        File outputFile = new File(AppPaths.testPjlPath);
        if (outputFile.exists() && !outputFile.delete())
            return ConvertTask.ConvertResult.FILE_CREATION_FAILED;
        File pdf = new File(path);
        if (!pdf.exists())
            return ConvertTask.ConvertResult.FILE_NOT_FOUND;

        try (RandomAccessFile out = new RandomAccessFile(outputFile, "rw")) {
            PjlWriter.writeJob(out, getContext(), getJobConfig(), getSettings().getTitle(), getSettings().getOptions());
            if (!new PdfExporter().copyFileInto(pdf, out))
                return ConvertTask.ConvertResult.FILE_CREATION_FAILED;
            PjlWriter.writeJobEnd(out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return ConvertTask.ConvertResult.FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            return ConvertTask.ConvertResult.FILE_CREATION_FAILED;
        }
        return ConvertTask.ConvertResult.SUCCESS;
    }
}
