/*
 * Starts a card search on the EMV core and turns the first detection callback into results sent
 * through ResultNotifier. sendMagCardInitCmd builds a mode bit mask from the card config and the
 * transaction type, registers the shared detectListener and calls setRange with a timeout. The
 * listener records the card type on the shared ComService, unregisters itself and reports code 1.
 * Magnetic cards then have their tracks read, IC cards are passed to terminalState's handler, and
 * contactless cards go to dealWithPiccEvent. getInstance must run first, because it assigns
 * comService and initialises flowConfig.
 */
package app.pboc;

import android.content.Intent;

import emvresult.MagTrackResult;
import emvresult.PiccResult;
import emvresult.ReadState;
import emvresult.ResultBase;
import emvresult.SimpleFlowResult;

import emv.EmvCoreManager;

import app.device.ServiceManager2;

import beldelio.CardNumberUtil;
import beldelio.ComService;
import beldelio.HexUtil;

import logging.Logger;

public class EmvCardDetector {
    /**
     * Assigned only in getInstance; the listener, dealWithPiccEvent and sendMagCardInitCmd all
     * read it.
     */
    private static ComService comService ;

    /**
     * Its handler receives message 1 after an IC card is detected, which continues the flow
     * outside this class.
     */
    private static PbocProcess terminalState = PbocProcess.getInstance();

    /**
     * Initialised with comService in getInstance; dealWithPiccEvent either starts its flow or uses
     * it to activate the RF card.
     */
    private static FlowConfig flowConfig = FlowConfig.getInstance();

    private static EmvCardDetector instance;

    /**
     * Set by sendMagCardInitCmd and cleared by releaseEmvDevice; the magnetic-stripe branch reads
     * tracks through it, so it must be set while the listener is registered.
     */
    private static EmvCoreManager emvDevice;

    /**
     * Once set by the first detection, later onCardDetected calls only log, so it must be cleared
     * before a new search can report a card.
     */
    public static boolean listenerFired = false;

    /**
     * A single shared listener; onError and each handled detection event unregister it before
     * reporting.
     */
    private static EmvCoreManager.EmvListener detectListener = new EmvCoreManager.EmvListener() {

        @Override
        public void onError(EmvCoreManager emvCoreManager, int error, int detail) {
            Logger.debug(EmvCardDetector.class, "onError = " + error);
            Intent intent = new Intent();
            // Error 1 is reported as code -8 and any other error as 170; both set cardType 257 and
            // go out as notifier code 0, which calls onEmvError.
            if(error==1){
                EmvCoreManager.getInstance().unregisterListener(detectListener);
                comService.cardType = 257;
                intent.putExtra("state", "PBOC");
                intent.putExtra("code", -8);
            }else{
                EmvCoreManager.getInstance().unregisterListener(detectListener);
                comService.cardType = 257;
                intent.putExtra("state", "PBOC");
                intent.putExtra("code", 170);
            }
            Logger.debug(EmvCardDetector.class, "PosEmvErrCode.EXCEPTION_ERR");
            ResultNotifier.getInstance().notifyWithData(0,intent);
            Logger.info(EmvCardDetector.class, "unregisterListener");
        }

        @Override
        public  void onCardDetected(EmvCoreManager emvCoreManager, int event) {
            Logger.debug(EmvCardDetector.class, "onCardDetected = " + event);

            // An event outside 1, 2 and 4 still sets the flag, but no case matches, so nothing is
            // reported and the listener stays registered.
            if(!listenerFired){
                listenerFired = true;

                // 1: IC card, 2: contactless card, 4: magnetic stripe card
                switch (event){
                    case 4:{
                        Logger.debug(EmvCardDetector.class,"检测到磁条卡");
                        comService.cardType = 258;
                        ComService.getInstance().transInfo.cardMode = "mag";
                        // Index 0 to 2 stand for tracks 1 to 3; phasetrack holds the raw strings
                        // and is attached to the result only when track 2 is present.
                        boolean[] trackflag = {false, false, false};
                        Intent imtent =new Intent();
                        MagTrackResult magTrackResult=new MagTrackResult(imtent);
                        String[] phasetrack = new String[3];

                        Logger.debug(EmvCardDetector.class, "处理一磁道数据");
                        byte[] track = emvDevice.readData(1);

                        if (track != null) {
                            phasetrack[0] = new String(track);
                            trackflag[0] = true;
                            Logger.debug(EmvCardDetector.class, "一磁道数据长度为：" + track.length);

                        }
                        Logger.debug(EmvCardDetector.class, "处理二磁道数据");
                        byte[] TrackData = emvDevice.readData(2);
                        // Without track 2 nothing is decoded. Even a track 1 that was read has its
                        // flag cleared, so the flags are always {false, false, false}, and magData
                        // and the record are left unchanged.
                        if(TrackData == null){
                            emvDevice.flush();
                            if (track != null) {
                                trackflag[0] = false;
                            }
                            trackflag[1]=false;
                            trackflag[2]=false;
                            magTrackResult.setTrackFlags(trackflag);
                            EmvCoreManager.getInstance().unregisterListener(detectListener);
                        }else {
                            phasetrack[1] = new String(TrackData);
                            int length =TrackData.length;
                            Logger.debug(EmvCardDetector.class, "磁道数据长度为:"+length);
                            magTrackResult.setTrack2(new String (TrackData));
                            // Expiry date, service code and card number are all parsed from the
                            // track 2 bytes alone.
                            magTrackResult.setExpireDate(CardNumberUtil.getExpireDate(TrackData));
                            magTrackResult.setServiceCode(CardNumberUtil.getServiceCode(TrackData));

                            trackflag[1] = true;
                            byte[] TrackData3 = emvDevice.readData(3);
                            // A missing track 3 clears only the track 3 flag; flag 1 stays true
                            // because track 2 was read. The track 2 data and card
                            // number stay set.
                            if (TrackData3 != null) {

                                magTrackResult.setTrack3(new String (TrackData3));
                                trackflag[2] = true;

                                phasetrack[2] = new String(TrackData3);
                            }else {
                                trackflag[1]=true;
                                trackflag[2]=false;
                            }

                            magTrackResult.setTrackFlags(trackflag);
                            magTrackResult.setCardNo(CardNumberUtil.getCardNo(TrackData,TrackData.length));
                            // The masked number is used for logging and the result intent; the
                            // unmasked number goes only to setCardNo and pbocProcess.
                            String cardno_masked = CardNumberUtil.maskCardNo(CardNumberUtil.getCardNo(TrackData,TrackData.length),true);
                            Logger.info(EmvCardDetector.class, "磁条卡maskcardno = " + cardno_masked);
                            magTrackResult.setMaskedCardNo(CardNumberUtil.maskCardNo(CardNumberUtil.getCardNo(TrackData,TrackData.length),true));


                            comService.pbocProcess.setCardNo(CardNumberUtil.getCardNo(TrackData,TrackData.length));

                            magTrackResult.setTrackFlags(trackflag);
                            magTrackResult.setTracks(phasetrack);
                            EmvCoreManager.getInstance().unregisterListener(detectListener);
                            // magData is taken from the finished result, so this must follow every
                            // setter above; the record is written only in this branch.
                            ComService.getInstance().transInfo.magData = magTrackResult.getMagData();
                            ServiceManager2.getInstence().recordInfo(ComService.getInstance().transInfo.getRecord());

                        }
                        // Both branches report here. The card type is passed boxed because
                        // ResultNotifier casts code 1 data to Integer.
                        ResultNotifier.getInstance().notifyResult(1, Integer.valueOf(258),magTrackResult.getIntent());

                        break;
                    }
                    case 1:{
                        // No card data is read here. Card type 259 is reported with a null intent,
                        // then code 2 (onListenFinish), then message 1 goes to the terminal
                        // handler; the return skips the trailing log.
                        comService.cardType = 259;
                        ComService.getInstance().transInfo.cardMode = "icc";
                        comService.pbocProcess.setReadState(ReadState.ICC);
                        Logger.debug(EmvCardDetector.class,"icc");
                        EmvCoreManager.getInstance().unregisterListener(detectListener);
                        ResultNotifier.getInstance().notifyResult(1,  259 , null);
                        ResultNotifier.getInstance().notifyWithCode(2);
                        terminalState.getHandler().sendEmptyMessage(1);
                        return;
                    }
                    case 2:{
                        comService.cardType = 260;
                        ComService.getInstance().transInfo.cardMode = "picc";
                        comService.pbocProcess.setReadState(ReadState.PICC);
                        Logger.info(EmvCardDetector.class,"已检测到 PICC ");
                        // The detection result is sent before dealWithPiccEvent runs, so an
                        // exception there is reported afterwards as a separate code 0 error
                        // carrying 65297.
                        PiccResult result = new PiccResult(new Intent());
                        result.setCardType(260);
                        EmvCoreManager.getInstance().unregisterListener(detectListener);
                        ResultNotifier.getInstance().notifyResult(1, 260, result.getIntent());

                        try {
                            dealWithPiccEvent();
                        } catch (Exception e) {
                            Logger.info(EmvCardDetector.class, "dealWithPiccEvent检测到异常 ");
                            Intent errorIntent = new Intent();
                            errorIntent.putExtra("state", "PBOC");
                            errorIntent.putExtra("code", 65297);
                            ResultNotifier.getInstance().notifyWithData(0, errorIntent);
                        }
                        break;
                    }
                }
            }
            Logger.info(EmvCardDetector.class, "unregisterListener");
        }

        @Override
        public void onInfo(EmvCoreManager emvCoreManager, int type, int value){
            Logger.info(EmvCardDetector.class, "onInfo");
        }
    };

    /**
     * Transaction types 259, 260, 0x11a and 0x110 take the simple path: activating the RF card and
     * returning 0 sends a SimpleFlowResult as code 5, and any other return sends code 0 with 0x8f.
     * All other types run flowConfig with the amount.
     */
    public static void dealWithPiccEvent() {
        Logger.info(EmvCardDetector.class, "dealWithPiccEvent");
        if (comService.pbocProcess.getTransType() != 259
                && comService.pbocProcess.getTransType() != 260
                && comService.pbocProcess.getTransType() != 0x11a
                && comService.pbocProcess.getTransType() != 0x110) {
            Logger.info(EmvCardDetector.class, "不走简易流程");

            // A null amount becomes "0" on pbocProcess itself, so later reads see "0" as well.
            if (comService.pbocProcess.getAmount() == null) {
                comService.pbocProcess.setAmount("0");
            }

            flowConfig.setAmount(comService.pbocProcess.getAmount());
            flowConfig.start();
        } else {
            Logger.info(EmvCardDetector.class, "走简易流程");

            if (flowConfig.activateRfCard() == 0) {
                ResultBase result = new SimpleFlowResult(new Intent());

                ResultNotifier.getInstance().notifyWithData(
                        5, result.getIntent());
            } else {
                Intent in = new Intent();
                in.putExtra("state", "activate_rf_card");
                in.putExtra("code", 0x8f);

                ResultNotifier.getInstance().notifyWithData(
                        0, in);
            }
        }
    }

    /**
     * Only the first call assigns comService and initialises flowConfig; later calls return the
     * same instance.
     */
    public static EmvCardDetector getInstance() {
        if (instance == null) {
            Logger.info(EmvCardDetector.class, "实例化comService");
            comService = ComService.getInstance();
            instance = new EmvCardDetector();
            flowConfig.init(comService);
            Logger.info(EmvCardDetector.class, "获取comService");
        }
        Logger.info(EmvCardDetector.class, "初始化comService完成");
        return instance;
    }

    /**
     * Returns the setRange result. Zero leaves detectListener registered to wait for a card; any
     * other value unregisters it, so no callback follows.
     */
    public int sendMagCardInitCmd() {
        int result = 0;
        byte[] tlvForUnifiedDataTrans;
        Logger.info(EmvCardDetector.class, "SendMagCardInitCmd>>>");
        // The previous device is flushed and dropped, so the check below always fetches it again
        // from EmvCoreManager.
        releaseEmvDevice();
        if (emvDevice == null) {
            emvDevice = EmvCoreManager.getInstance();
        }
        Logger.info(EmvCardDetector.class, "registerListener");
        EmvCoreManager.getInstance().registerListener(detectListener);

        Logger.info(EmvCardDetector.class, "进入设备检测----寻卡");

        // Bits: 0x1 IC, 0x2 magnetic, 0x4 RF. If none are configured, 7 enables all three. The RF
        // mask below is applied after that default, so with nothing configured and an unlisted
        // type the result is 3. With RF alone and an unlisted type the result is 0.
        int DevMode = 0;
        if (comService.pbocProcess.getCardConfig().isMagCardUsed()) {
            Logger.info(EmvCardDetector.class, "isMagCardUsed");
            DevMode |= 0x2;
            Logger.info(EmvCardDetector.class, "DevMode = " + DevMode);
        }
        if (comService.pbocProcess.getCardConfig().isICCardUsed()) {
            Logger.info(EmvCardDetector.class, "isICCardUsed");
            DevMode |= 0x1;
            Logger.info(EmvCardDetector.class, "DevMode = " + DevMode);
        }
        if (comService.pbocProcess.getCardConfig().isRFCardUsed()) {
            Logger.info(EmvCardDetector.class, "isRFCardUsed");
            DevMode |= 0x4;
            Logger.info(EmvCardDetector.class, "DevMode = " + DevMode);
        }
        Logger.info(EmvCardDetector.class, "DevMode = " + DevMode);
        if (DevMode == 0) {
            DevMode = 7;
        }
        // contactless detection only for these transaction types
        if(ComService.getInstance().pbocProcess.getTransType() != 258
                && ComService.getInstance().pbocProcess.getTransType() != 259
                && ComService.getInstance().pbocProcess.getTransType() != 260
                && ComService.getInstance().pbocProcess.getTransType() != 278
                && ComService.getInstance().pbocProcess.getTransType() != 280
                && ComService.getInstance().pbocProcess.getTransType() != 281
                && ComService.getInstance().pbocProcess.getTransType() != 282) {
            DevMode &= ~0x4;
        }

        // The callback is cleared before the buffer is written and the range is set.
        emvDevice.unregisterCallback();

        // When the transaction attributes are not preset, the first two bytes of the device buffer
        // are overwritten with the shown constants and the whole buffer is sent.
        if (!comService.pbocProcess.isTransAttrPreset()) {
            tlvForUnifiedDataTrans = emvDevice.getBuffer();
            tlvForUnifiedDataTrans[0] = (byte) 0x36;
            tlvForUnifiedDataTrans[1] = (byte) 0x80;
            emvDevice.sendData(tlvForUnifiedDataTrans);
        }
        // These two reads only feed the log.
        String emvGetTermInfo= emvDevice.getTermInfo().toString();
        Logger.info(EmvCardDetector.class, "EmvGetTermInfo = "+emvGetTermInfo);
        String QPbocGetTerminalTransAttr= HexUtil.toHex(emvDevice.getBuffer(), emvDevice.getBuffer().length);
        Logger.info(EmvCardDetector.class, "QPbocGetTerminalTransAttr = "+QPbocGetTerminalTransAttr);
        // searchTimeout is in seconds and setRange takes milliseconds, so 30 becomes 30000.
        int timeout = ComService.getInstance().searchTimeout * 1000;
        result = emvDevice.setRange(DevMode, timeout);
        Logger.info(EmvCardDetector.class, "EmvDevDetect() >>>> ret :" + result);
        if (result != 0) {
            EmvCoreManager.getInstance().unregisterListener(detectListener);
        }
        return result;
    }

    /**
     * Does nothing when no device is held; after this call the magnetic branch cannot read tracks
     * until sendMagCardInitCmd runs again.
     */
    public void releaseEmvDevice() {
        if (emvDevice != null) {
            emvDevice.flush();
            emvDevice = null;
        }
    }

}
