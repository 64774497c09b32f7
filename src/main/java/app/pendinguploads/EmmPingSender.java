/*
 * Sends one GET ping through the shared transmitter, built from the nol_emmURL_app template of the
 * config's dictionary and tagged with the device id. Nothing is sent when the logger, config,
 * transmitter, device info or dictionary is missing, or when the template is absent or empty; only
 * the last case is logged.
 */
package app.pendinguploads;

class EmmPingSender {

    private SdkCore logger;

    EmmPingSender(SdkCore logger) {
        this.logger = logger;
    }

    void sendEmmPing(){

        if(logger == null){
            return;
        }

        Config config = logger.getConfig();
        EventSender transmitter  = logger.getTransmitter();
        DeviceInfo deviceInfo = logger.getDeviceInfo();

        if( (config == null) || (transmitter == null) || (deviceInfo == null) ) {
            return;
        }

        Dictionary dictionary = config.getDictionary();
        if(dictionary == null){
            return;
        }

        String urlFormat = dictionary.get("nol_emmURL_app");
        if((urlFormat == null) || urlFormat.isEmpty()){
            logger.log('D', "Emm ping is disabled");

        } else {

            String emmPingUrl = dictionary.resolve(urlFormat);
            transmitter.send( 1, -1, 15, DeviceInfo.getCurrentTime(),
                    emmPingUrl, "GET",
                    deviceInfo.getDeviceId());

            logger.log('D', "Emm ping generated");
        }
    }

}
