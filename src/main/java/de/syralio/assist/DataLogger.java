/*
 * Writes a list of text lines to a file through FileLogger and returns the resulting size in
 * kilobytes. The file name is a timestamp followed by the caller's tag.
 */
package de.syralio.assist;

import android.content.Context;

import de.syralio.assist.sensor.FileLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DataLogger extends FileLogger {
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");

    public DataLogger(Context context) {
        super(new Builder());

    }

    public float log(ArrayList<String> dataList, String tag) {
        return logToDirectory(dataList, tag, "Data");

    }

    public float logToDirectory(ArrayList<String> dataList, String tag, String directory) {
        String date = dateFormat.format(new Date());
        // The inherited file and folder names are set before writeLines, so each call goes to a
        // new timestamped file, for example the timestamp followed by "imu".
        fileName = date + tag;
        folderName = directory;
        super.writeLines(dataList);
        return getSizeKb();
    }


}
