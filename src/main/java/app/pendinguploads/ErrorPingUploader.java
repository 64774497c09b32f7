/*
 * Periodically turns the app logger's recorded error logs into GET pings sent through the
 * transmitter. On each scheduler tick, generateErrorPings formats every log entry as one text
 * record and joins records with "|" into batches kept under a length limit. Each batch goes to
 * buildErrorPing, which stores it under nol_errorMessage and resolves the nol_errorURL template.
 * The error logs are cleared only when the last batch produced a non-empty URL, and an exception
 * anywhere leaves them in place for a later tick.
 */
package app.pendinguploads;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

class ErrorPingUploader extends TaskScheduler.ScheduledTask {

    private SdkCore logger; /**< Logger */
    private Config config; /**< Reference to the SDK's Config class */
    private EventSender pingSender; /**< Reference to the transmitter class responsible to send the pending events to census */

    public ErrorPingUploader(TaskScheduler parent, long interval, SdkCore logger) {
        // The interval is clamped to at least 2000, so 500 becomes 2000 while 5000 stays 5000.
        parent.super("AppErrorLogUploader", 0, interval > 2000L ? interval : 2000L);
        this.config        = null;
        this.pingSender        = null;
        this.logger        = logger;

        if(this.logger != null) {
            // Config and transmitter are read once at construction, not again on each tick.
            this.config = this.logger.getConfig();
            this.pingSender = this.logger.getTransmitter();
        }
    }

    /**
     * Returns true only when the resolved URL is non-empty; the message stays stored in the
     * dictionary under nol_errorMessage after the call.
     */
    private boolean buildErrorPing(String errorMsg) throws Exception {

        boolean isFormatValid = false;

        long sendTime = DeviceInfo.getCurrentTime();

        Dictionary dictionary = config.getDictionary();
        if (dictionary == null) {
            logger.log( 'E', "There is no dictionary object. Hence Error Ping can't be parsed.");
            return false;
        }

        dictionary.put("nol_errorMessage", errorMsg);
        String urlFormat = dictionary.resolve(dictionary.get("nol_errorURL"));
        if (!urlFormat.isEmpty()) {
            logger.log( 'I', "ErrorPing generated : (%s)", urlFormat);

            pingSender.send(1, -1, 13, sendTime, urlFormat, "GET",
                    null);

            isFormatValid = true;
        }
        return isFormatValid;
    }

    private boolean generateErrorPings(){

        boolean isFormatValid = false;

        try{
            AppLogger appLogger = logger.getAppLogger();
            if ( appLogger == null)
            {
                logger.log( 'I', "There is no AppLogger object; hence Error Pings can't be generated.");
                return isFormatValid;
            }

            JSONArray logArray = appLogger.getErrorLogs();
            if( logArray == null)
            {
                logger.log( 'I', "No more error logs present to be sent as Error Pings to Census.");
                return isFormatValid;
            }

            if( config == null){
                logger.log( 'E', "There is no config object. Hence Error Ping can't be generated.");
                return isFormatValid;
            }

            Dictionary dictionary = config.getDictionary();
            if(dictionary == null)
            {
                logger.log( 'E', "There is no dictionary object. Hence Error Ping can't be generated.");
                return isFormatValid;
            }


            // The default limit is 1800 characters per batch; a non-numeric dictionary value
            // throws here, and the tick ends in the catch block with nothing sent.
            int errorPingMaxLengthInt = 1800;
            String errorPingMaxLengthStr = dictionary.get("nol_errorPingMaxLength"); //Read the max error ping length from the dictionary
            if( ( errorPingMaxLengthStr != null) && !errorPingMaxLengthStr.isEmpty() )
            {
                errorPingMaxLengthInt = Integer.parseInt(errorPingMaxLengthStr);
            }

            logger.log('I', "Generating Error Pings and storing in UPLOAD table.");

            int cntr;

            JSONObject jsonObject;
            int errorCode;
            int errorCount;
            long t1;
            long t2;
            long t3;
            String errorMessage;

            StringBuilder errorMsg = new StringBuilder("");
            StringBuilder errorsMsgBuilder = new StringBuilder("");
            boolean mFirstLog = true;

            // An entry missing any of the six keys throws, so batches flushed earlier are already
            // sent but the logs are not cleared.
            for(cntr = 0; cntr < logArray.length(); cntr++)
            {
                jsonObject = logArray.getJSONObject(cntr);
                if( jsonObject != null )
                {
                    errorCode = jsonObject.getInt("Code");
                    errorCount = jsonObject.getInt("Count");
                    t1 = jsonObject.getLong("Timestamp");
                    t2 = jsonObject.getLong("Timestamp2");
                    t3 = jsonObject.getLong("Timestamp3");
                    errorMessage = jsonObject.getString("Description");

                    errorsMsgBuilder.append("code=");
                    errorsMsgBuilder.append(errorCode);
                    errorsMsgBuilder.append(",");
                    errorsMsgBuilder.append("count=");
                    errorsMsgBuilder.append(errorCount);
                    errorsMsgBuilder.append(",");
                    errorsMsgBuilder.append("t1=");
                    errorsMsgBuilder.append(t1);
                    errorsMsgBuilder.append(",");
                    errorsMsgBuilder.append("t2=");
                    errorsMsgBuilder.append(t2);
                    errorsMsgBuilder.append(",");
                    errorsMsgBuilder.append("t3=");
                    errorsMsgBuilder.append(t3);
                    errorsMsgBuilder.append(",");
                    errorsMsgBuilder.append("msg=");
                    errorsMsgBuilder.append(errorMessage);

                    /* preempt the error ping before the current append would exceed the max length. */
                    int errorLogLen = errorMsg.length();
                    int msgLen = errorsMsgBuilder.length();
                    // Example: with the limit 1800, a batch of 1700 characters and a new record of
                    // 150, the total of 1850 exceeds the limit, so the 1700-character batch is
                    // sent first and the record starts a new batch.
                    if ((errorLogLen + msgLen) > errorPingMaxLengthInt)
                    {
                        // Only the last call's result matters, because isFormatValid is
                        // overwritten on every flush and again after the loop.
                        isFormatValid =  buildErrorPing(errorMsg.toString());
                        errorMsg.setLength(0);
                        mFirstLog = true;
                    }

                    // The "|" separator goes only between records in the same batch, never at the
                    // start of a batch.
                    if (!mFirstLog)
                    {
                        errorMsg.append("|");
                    }
                    errorMsg.append(errorsMsgBuilder.toString());
                    errorsMsgBuilder.setLength(0);
                    mFirstLog = false;
                }//End Valid JSONObject
            }//End For Loop

            //Send the remaining error logs
            isFormatValid = buildErrorPing(errorMsg.toString());

            // Clearing depends only on the final batch; with an empty log array the loop is
            // skipped, and this check rests on a ping built from an empty message.
            if(isFormatValid){
                //Clear the recorded error pings in error logger
                appLogger.clearErrorLogs();
            } else {
                Log.e("SampleAppSDK", "Error Ping creation failed. Parsing and upload was not successful.");
            }
        }

        catch (Exception ex){
            logger.log(ex, 6, 'E', "Error Ping creation failed.");
        }

        return isFormatValid;
    }

    @Override
    public boolean onTick() {
        // The result is ignored, and true is returned on every tick.
        generateErrorPings();
        return true;
    }
}
