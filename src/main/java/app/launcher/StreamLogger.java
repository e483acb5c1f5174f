/*
 * A thread that reads a stream line by line and prints each line to standard output with its type
 * tag, such as "ERR>text".
 */
package app.launcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

final class StreamLogger extends Thread {         
    private InputStream is;
    
    private String type;
    
    StreamLogger(InputStream is, String type) { 
        this.is = is;
        this.type = type; 
    }
    @Override
    public final void run()
    {
        try {
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line=null;
            // The loop ends when the stream reaches end of file, which is when the process closes
            // it.
            while ( (line = br.readLine()) != null)
                System.out.println(type + ">" + line);    
            } catch (IOException ioe) {
            ioe.printStackTrace();  
        }
    }
}
