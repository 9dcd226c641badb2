package com.matrixone.client.fcs;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the file server client's target: where each checked-out file is written.
 */
public interface OutputStreamSource_2 {

    OutputStream getNextOutputStream(String fileName, boolean isMainDoc) throws IOException;

    OutputStream getNextCorelatedOutputStream(String fileName) throws IOException;
}
