/*
 * Stand-in for Android's print system, which has no print service under Robolectric: a shadow of
 * PrintManager that takes each job as the print dialog does (its name, document adapter and
 * attributes) and keeps it in a list of the jobs taken.
 */
package com.solrolix.host;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class ShadowPrintSystem {

    /** One job handed to the print dialog. */
    public record Job(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {}

    /** The jobs taken, oldest first; it outlives a test. */
    public static final List<Job> jobs = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        jobs.add(new Job(printJobName, documentAdapter, attributes));
        return null;
    }
}
