/*
 * Loads localized text from Android string resources into public static String fields, so any
 * class can read a label or message without holding a Context. It also maps a numeric language
 * setting to a Locale. init must run before those fields are read: until then each one is null,
 * and afterwards each holds the text for whatever locale the given Context was configured with at
 * that moment. Calling init again with a Context carrying another locale overwrites every field,
 * so a language switch needs a fresh init call. getLocale stands alone and touches none of the
 * fields.
 */
package com.prinono.biochemical.utils;

import android.content.Context;

import com.prinono.biochemical.R;

import java.util.Locale;

/**
 * 多语言文本工具类
 */
public class Language {
    /**
     * Like every field below, this is public, static and non-final, so any class may read or
     * overwrite it. The value lives as long as the process does, which means that after Android
     * recreates the process it is null again until init runs.
     */
    public static String technicalSupport;
    public static String biochemical;
    /**
     * Read these at use time rather than keeping a copy. A String captured before a later init
     * call keeps the old language, because init only swaps references and the String objects
     * themselves are immutable.
     */
    public static String connectionSuccess;
    public static String connectionFails;
    /**
     * Each field takes its text from the R.string entry of the same name. The resource key is the
     * only link between a field and its text, so renaming one side means changing the matching
     * init line as well.
     */
    public static String wifiPassword;
    public static String showPassword;
    public static String connect;
    public static String serialNumber;
    /**
     * Values are whole resource strings. getString returns styled resource text as a plain String,
     * so any markup spans in these entries are dropped before they reach the field.
     */
    public static String sampleNumber;
    public static String batchNumber;
    public static String sampleType;
    public static String projectName;
    public static String result;
    public static String unit;
    /**
     * The order of declaration here has no effect on lookups; only the name inside R.string on
     * each init line decides which text a field gets.
     */
    public static String ownersName;
    public static String petName;
    public static String petAge;
    public static String petAgeGroup;
    public static String petSex;
    public static String petSpecies;
    /**
     * Texts that contain format placeholders stay unformatted here, because init calls getString
     * without arguments. A caller that needs filled-in values has to format the text itself.
     */
    public static String startTime;
    public static String endTime;
    public static String current;
    public static String updateDate;
    /**
     * Success and failure texts are separate fields with separate keys, so each can be worded
     * independently in every language folder.
     */
    public static String uploadFail;
    public static String uploadSuccess;
    public static String restoreFactorySetting;
    /**
     * These error texts are plain Strings like the rest. Nothing here ties them to an error code
     * or status value; only the field name tells them apart.
     */
    public static String communicationAbnormality;
    public static String timeout;
    public static String unpluggedCard;
    public static String startingAddressError;
    public static String readLengthError;
    public static String readFailure;
    public static String writeFail;
    /**
     * countdown and seconds are stored apart, so a sentence built from them is joined at the point
     * of use, and word order cannot adapt per language inside this class.
     */
    public static String countdown;
    public static String seconds;
    /**
     * Only label text is held here, with no numeric code attached. Any stored data compared
     * against these texts would stop matching after a language switch, because the texts change
     * while the data does not.
     */
    public static String serumPlasma;
    public static String wholeBlood;
    public static String urine;
    public static String qc;
    public static String other;
    /**
     * Sex and species labels follow the same rule as sample types: they hold display text only,
     * and it is replaced wholesale on each init call.
     */
    public static String female;
    public static String male;
    public static String dog;
    public static String cat;
    public static String horse;
    public static String year;
    public static String moon;
    /**
     * This field, like its neighbours, is reassigned on every init call, so a value set directly
     * by another class lasts only until the next call.
     */
    public static String abnormalCollectionInstruction;
    public static String saveSuccess;
    public static String readSuccess;
    public static String readFail;
    public static String pleaseInsertUSBDrive;
    public static String reagentDisk;
    public static String mainLight;
    public static String secondaryLight;
    public static String gatherTime;
    /**
     * Export and print texts come in pairs and states. Each is a distinct resource, so a missing
     * translation for one falls back on its own without affecting the others.
     */
    public static String exportSuccess;
    public static String exportFail;
    public static String report;
    public static String experimentStatement;
    public static String printTime;
    public static String printPaper;
    public static String printError;
    public static String registeredSuccess;
    public static String registeredFail;
    /**
     * Motor error texts are separate per motor and are not combined with motorAbnormality further
     * down; each has its own key.
     */
    public static String rotaryMotorError;
    public static String pipetteMotorError;
    public static String openHoleMotorError;
    public static String gatherControlBoard;
    public static String exporting;
    public static String printing;
    public static String printSuccess;
    public static String printFail;
    /**
     * Upgrade-related messages are grouped here by name only. Grouping in this list is not
     * grouping in resources, since each field resolves through its own R.string ID.
     */
    public static String notDetectedVersion;
    public static String whetherUpgrade;
    public static String downloadError;
    public static String notInstallPackage;
    public static String installError;
    public static String dominantWavelength;
    public static String subWavelength;
    public static String lackUpgradeFile;
    public static String upgradeing;
    public static String deviceUpgradeSuccess;
    public static String verificationFAIL;
    public static String upgradeFail;
    public static String upgradeError;
    public static String dataPacketWriteFail;
    public static String upgradeTypeError;
    public static String armDoesNotExist;
    public static String detectionBoardUpgrade;
    public static String registering;
    public static String institutionAddress;
    public static String referenceRange;
    public static String updateSuccess;
    public static String updateFail;
    /**
     * Both temperature texts are static Strings read directly; nothing in this class checks
     * temperatures or chooses between them.
     */
    public static String temperatureIsNotEnough;
    public static String temperatureTooHigh;
    /**
     * Calibration labels pair a calibration and a blank variant for each of light intensity and
     * absorbance. Every variant has its own key, so adding one means adding both a field and an
     * init line.
     */
    public static String notCalibrator;
    public static String calibrateAbsorbance;
    public static String blankAbsorbance;
    public static String calibrationConcentration;
    public static String calibrationMainLightIntensity;
    public static String calibrationSecondaryLightIntensity;
    public static String calibrationMainWavelengthAbsorbance;
    public static String calibrationSubWavelengthAbsorbance;
    public static String blankMainLightIntensity;
    public static String blankSecondaryLightIntensity;
    public static String blankMainWavelengthAbsorbance;
    public static String blankSubWavelengthAbsorbance;
    public static String importCalibrationFail;
    public static String importCalibrationSuccess;
    public static String calibrationFileDoesNotExist;
    public static String cancelTest;
    public static String exit;
    public static String referenceMainLightIntensity;
    public static String referenceSecondaryLightIntensity;
    public static String selectData;
    public static String timeIsWrong;
    public static String deviceNumber;
    public static String deviceExpir;
    /**
     * Validation texts for code scanning and device checks are held as plain text only; the checks
     * that pick them are not part of this class.
     */
    public static String qrCodeFormatIsIncorrect;
    public static String productMismatch;
    public static String regionMismatch;
    public static String projectParameterError;
    public static String numberTimesUsedUp;
    public static String wherePrintAll;
    public static String readIdData;
    public static String failedToObtainExpirationTime;
    public static String uploading;
    public static String deleteAllPrompt;
    public static String tipHeadNotInsert;
    public static String pleaseRemoveReagentCap;
    public static String takeAwayTipHead;
    public static String networkError;
    public static String downloadSuccess;
    public static String cancelPrompt;
    public static String processData;
    public static String mainLightIntensity;
    public static String secondaryLightIntensity;
    public static String minute;
    /**
     * Values from here down are filled by the last block of init, so on a first init that throws
     * partway through, these are the fields most likely to be left null.
     */
    public static String lockDevice;
    public static String calibrationMode;
    public static String calibratorTime;
    public static String motorAbnormality;
    public static String manufacturerCalibration;
    public static String userCalibration;
    public static String preheat;
    public static String preheatSuccess;
    public static String doYouWantToResetHalogenLamp;
    public static String testSuccess;
    public static String saveFail;
    public static String beyondComputation;
    public static String resetSuccessful;
    /**
     * Network setting texts; illegalPort and illegalIP are independent resources, so each one has
     * to exist in the default resource folder for getString to find it.
     */
    public static String abnormalCommunicationMethod;
    public static String illegalPort;
    public static String illegalIP;
    public static String openSensor;
    public static String offSensor;
    public static String reusableReagentDisk;

    /**
     * Resolves each string through context.getResources(), so the language is that of the
     * Context's configuration. A Context built with createConfigurationContext for another locale
     * yields that locale's text. Assignments run top to bottom in declaration order: while init is
     * running, the fields already passed hold new text and the rest keep their previous value,
     * which is null on the first call.
     */
    public static void init(Context context) {
        // getString throws Resources.NotFoundException when an ID has no value in any matching
        // resource folder. In that case the assignments before the failing line stay updated and
        // the later ones are left untouched.
        technicalSupport = context.getResources().getString(R.string.technicalSupport);
        biochemical = context.getResources().getString(R.string.biochemical);
        connectionSuccess = context.getResources().getString(R.string.connectionSuccess);
        connectionFails = context.getResources().getString(R.string.connectionFails);
        wifiPassword = context.getResources().getString(R.string.wifiPassword);
        showPassword = context.getResources().getString(R.string.showPassword);
        connect = context.getResources().getString(R.string.connect);
        serialNumber = context.getResources().getString(R.string.serialNumber);
        sampleNumber = context.getResources().getString(R.string.sampleNumber);
        batchNumber = context.getResources().getString(R.string.batchNumber);
        sampleType = context.getResources().getString(R.string.sampleType);
        projectName = context.getResources().getString(R.string.projectName);
        result = context.getResources().getString(R.string.result);
        unit = context.getResources().getString(R.string.unit);
        ownersName = context.getResources().getString(R.string.ownersName);
        petName = context.getResources().getString(R.string.petName);
        petAge = context.getResources().getString(R.string.petAge);
        petAgeGroup = context.getResources().getString(R.string.petAgeGroup);
        petSex = context.getResources().getString(R.string.petSex);
        petSpecies = context.getResources().getString(R.string.petSpecies);
        startTime = context.getResources().getString(R.string.startTime);
        endTime = context.getResources().getString(R.string.endTime);
        current = context.getResources().getString(R.string.current);
        updateDate = context.getResources().getString(R.string.updateDate);
        uploadFail = context.getResources().getString(R.string.uploadFail);
        uploadSuccess = context.getResources().getString(R.string.uploadSuccess);
        restoreFactorySetting = context.getResources().getString(R.string.restoreFactorySetting);
        communicationAbnormality = context.getResources().getString(R.string.communicationAbnormality);
        timeout = context.getResources().getString(R.string.timeout);
        unpluggedCard = context.getResources().getString(R.string.unpluggedCard);
        startingAddressError = context.getResources().getString(R.string.startingAddressError);
        readLengthError = context.getResources().getString(R.string.readLengthError);
        readFailure = context.getResources().getString(R.string.readFailure);
        writeFail = context.getResources().getString(R.string.writeFail);
        countdown = context.getResources().getString(R.string.countdown);
        seconds = context.getResources().getString(R.string.seconds);
        // These three sample-type texts are refreshed together; reading one of them mid-init could
        // see a new value beside an old one from the same group.
        serumPlasma = context.getResources().getString(R.string.serumPlasma);
        wholeBlood = context.getResources().getString(R.string.wholeBlood);
        urine = context.getResources().getString(R.string.urine);
        qc = context.getResources().getString(R.string.qc);
        other = context.getResources().getString(R.string.other);
        female = context.getResources().getString(R.string.female);
        male = context.getResources().getString(R.string.male);
        dog = context.getResources().getString(R.string.dog);
        cat = context.getResources().getString(R.string.cat);
        horse = context.getResources().getString(R.string.horse);
        year = context.getResources().getString(R.string.year);
        moon = context.getResources().getString(R.string.moon);
        abnormalCollectionInstruction = context.getResources().getString(R.string.abnormalCollectionInstruction);
        saveSuccess = context.getResources().getString(R.string.saveSuccess);
        readSuccess = context.getResources().getString(R.string.readSuccess);
        readFail = context.getResources().getString(R.string.readFail);
        pleaseInsertUSBDrive = context.getResources().getString(R.string.pleaseInsertUSBDrive);
        reagentDisk = context.getResources().getString(R.string.reagentDisk);
        mainLight = context.getResources().getString(R.string.mainLight);
        secondaryLight = context.getResources().getString(R.string.secondaryLight);
        gatherTime = context.getResources().getString(R.string.gatherTime);
        exportSuccess = context.getResources().getString(R.string.exportSuccess);
        exportFail = context.getResources().getString(R.string.exportFail);
        report = context.getResources().getString(R.string.report);
        experimentStatement = context.getResources().getString(R.string.experimentStatement);
        printTime = context.getResources().getString(R.string.printTime);
        printPaper = context.getResources().getString(R.string.printPaper);
        printError = context.getResources().getString(R.string.printError);
        registeredSuccess = context.getResources().getString(R.string.registeredSuccess);
        registeredFail = context.getResources().getString(R.string.registeredFail);
        rotaryMotorError = context.getResources().getString(R.string.rotaryMotorError);
        pipetteMotorError = context.getResources().getString(R.string.pipetteMotorError);
        openHoleMotorError = context.getResources().getString(R.string.openHoleMotorError);
        gatherControlBoard = context.getResources().getString(R.string.gatherControlBoard);
        exporting = context.getResources().getString(R.string.exporting);
        printing = context.getResources().getString(R.string.printing);
        printSuccess = context.getResources().getString(R.string.printSuccess);
        printFail = context.getResources().getString(R.string.printFail);
        notDetectedVersion = context.getResources().getString(R.string.notDetectedVersion);
        whetherUpgrade = context.getResources().getString(R.string.whetherUpgrade);
        downloadError = context.getResources().getString(R.string.downloadError);
        notInstallPackage = context.getResources().getString(R.string.notInstallPackage);
        installError = context.getResources().getString(R.string.installError);
        // dominantWavelength and subWavelength have keys of their own, separate from mainLight and
        // secondaryLight above, so their wording can differ per language.
        dominantWavelength = context.getResources().getString(R.string.dominantWavelength);
        subWavelength = context.getResources().getString(R.string.subWavelength);
        lackUpgradeFile = context.getResources().getString(R.string.lackUpgradeFile);
        upgradeing = context.getResources().getString(R.string.upgradeing);
        deviceUpgradeSuccess = context.getResources().getString(R.string.deviceUpgradeSuccess);
        verificationFAIL = context.getResources().getString(R.string.verificationFAIL);
        upgradeFail = context.getResources().getString(R.string.upgradeFail);
        upgradeError = context.getResources().getString(R.string.upgradeError);
        dataPacketWriteFail = context.getResources().getString(R.string.dataPacketWriteFail);
        upgradeTypeError = context.getResources().getString(R.string.upgradeTypeError);
        armDoesNotExist = context.getResources().getString(R.string.armDoesNotExist);
        detectionBoardUpgrade = context.getResources().getString(R.string.detectionBoardUpgrade);
        registering = context.getResources().getString(R.string.registering);
        institutionAddress = context.getResources().getString(R.string.institutionAddress);
        referenceRange = context.getResources().getString(R.string.referenceRange);
        updateSuccess = context.getResources().getString(R.string.updateSuccess);
        updateFail = context.getResources().getString(R.string.updateFail);
        temperatureIsNotEnough = context.getResources().getString(R.string.temperatureIsNotEnough);
        temperatureTooHigh = context.getResources().getString(R.string.temperatureTooHigh);
        notCalibrator = context.getResources().getString(R.string.notCalibrator);
        calibrateAbsorbance = context.getResources().getString(R.string.calibrateAbsorbance);
        blankAbsorbance = context.getResources().getString(R.string.blankAbsorbance);
        calibrationConcentration = context.getResources().getString(R.string.calibrationConcentration);
        calibrationMainLightIntensity = context.getResources().getString(R.string.calibrationMainLightIntensity);
        calibrationSecondaryLightIntensity = context.getResources().getString(R.string.calibrationSecondaryLightIntensity);
        calibrationMainWavelengthAbsorbance = context.getResources().getString(R.string.calibrationMainWavelengthAbsorbance);
        calibrationSubWavelengthAbsorbance = context.getResources().getString(R.string.calibrationSubWavelengthAbsorbance);
        blankMainLightIntensity = context.getResources().getString(R.string.blankMainLightIntensity);
        blankSecondaryLightIntensity = context.getResources().getString(R.string.blankSecondaryLightIntensity);
        blankMainWavelengthAbsorbance = context.getResources().getString(R.string.blankMainWavelengthAbsorbance);
        blankSubWavelengthAbsorbance = context.getResources().getString(R.string.blankSubWavelengthAbsorbance);
        importCalibrationFail = context.getResources().getString(R.string.importCalibrationFail);
        importCalibrationSuccess = context.getResources().getString(R.string.importCalibrationSuccess);
        calibrationFileDoesNotExist = context.getResources().getString(R.string.calibrationFileDoesNotExist);
        cancelTest = context.getResources().getString(R.string.cancelTest);
        // exit only holds text fetched from R.string.exit; it has no link to any exit method.
        exit = context.getResources().getString(R.string.exit);
        referenceMainLightIntensity = context.getResources().getString(R.string.referenceMainLightIntensity);
        referenceSecondaryLightIntensity = context.getResources().getString(R.string.referenceSecondaryLightIntensity);
        selectData = context.getResources().getString(R.string.selectData);
        timeIsWrong = context.getResources().getString(R.string.timeIsWrong);
        deviceNumber = context.getResources().getString(R.string.deviceNumber);
        deviceExpir = context.getResources().getString(R.string.deviceExpir);
        qrCodeFormatIsIncorrect = context.getResources().getString(R.string.qrCodeFormatIsIncorrect);
        productMismatch = context.getResources().getString(R.string.productMismatch);
        regionMismatch = context.getResources().getString(R.string.regionMismatch);
        projectParameterError = context.getResources().getString(R.string.projectParameterError);
        numberTimesUsedUp = context.getResources().getString(R.string.numberTimesUsedUp);
        wherePrintAll = context.getResources().getString(R.string.wherePrintAll);
        readIdData = context.getResources().getString(R.string.readIdData);
        failedToObtainExpirationTime = context.getResources().getString(R.string.failedToObtainExpirationTime);
        uploading = context.getResources().getString(R.string.uploading);
        deleteAllPrompt = context.getResources().getString(R.string.deleteAllPrompt);
        tipHeadNotInsert = context.getResources().getString(R.string.tipHeadNotInsert);
        pleaseRemoveReagentCap = context.getResources().getString(R.string.pleaseRemoveReagentCap);
        takeAwayTipHead = context.getResources().getString(R.string.takeAwayTipHead);
        networkError = context.getResources().getString(R.string.networkError);
        downloadSuccess = context.getResources().getString(R.string.downloadSuccess);
        cancelPrompt = context.getResources().getString(R.string.cancelPrompt);
        processData = context.getResources().getString(R.string.processData);
        mainLightIntensity = context.getResources().getString(R.string.mainLightIntensity);
        secondaryLightIntensity = context.getResources().getString(R.string.secondaryLightIntensity);
        minute = context.getResources().getString(R.string.minute);
        lockDevice = context.getResources().getString(R.string.lockDevice);
        calibrationMode = context.getResources().getString(R.string.calibrationMode);
        calibratorTime = context.getResources().getString(R.string.calibratorTime);
        motorAbnormality = context.getResources().getString(R.string.motorAbnormality);
        manufacturerCalibration = context.getResources().getString(R.string.manufacturerCalibration);
        userCalibration = context.getResources().getString(R.string.userCalibration);
        preheat = context.getResources().getString(R.string.preheat);
        preheatSuccess = context.getResources().getString(R.string.preheatSuccess);
        doYouWantToResetHalogenLamp = context.getResources().getString(R.string.doYouWantToResetHalogenLamp);
        testSuccess = context.getResources().getString(R.string.testSuccess);
        saveFail = context.getResources().getString(R.string.saveFail);
        beyondComputation = context.getResources().getString(R.string.beyondComputation);
        resetSuccessful = context.getResources().getString(R.string.resetSuccessful);
        abnormalCommunicationMethod = context.getResources().getString(R.string.abnormalCommunicationMethod);
        illegalPort = context.getResources().getString(R.string.illegalPort);
        illegalIP = context.getResources().getString(R.string.illegalIP);
        openSensor = context.getResources().getString(R.string.openSensor);
        offSensor = context.getResources().getString(R.string.offSensor);
        // This is the last assignment. A field added to the declarations needs its own line here
        // too, or it stays null after init, since nothing else in this class sets it.
        reusableReagentDisk = context.getResources().getString(R.string.reusableReagentDisk);
    }

    /**
     * 通过语言种类的值决定工具类返回的语言
     */
    public static Locale getLocale(int value) {
        // Builds a language-only Locale. The one-argument constructor leaves country and variant
        // empty, so resource matching picks a plain language folder, such as values-pt, rather
        // than a regional one.
        Locale locale;
        // Only the listed values map to a language other than Chinese. 3 and 7 have no case, so
        // getLocale(3) passes over every case and reaches default.
        switch (value) {
            // For example, getLocale(1) creates Locale("en"), breaks out of the switch and returns
            // it. A new Locale object comes back on every call, so results must be compared with
            // equals, not ==.
            case 1:
                locale = new Locale("en");
                break;
            case 2:
                locale = new Locale("fr");
                break;
            // Case values jump from 2 to 4 and from 6 to 8. Renumbering a case changes which
            // setting values fall through to default.
            case 4:
                locale = new Locale("tr");
                break;
            case 5:
                locale = new Locale("pt");
                break;
            case 6:
                locale = new Locale("es");
                break;
            case 8:
                locale = new Locale("it");
                break;
            case 9:
                locale = new Locale("de");
                break;
            case 10:
                locale = new Locale("pl");
                break;
            // Catches 0, 3, 7, negatives and anything above 10, so an unknown or unset value falls
            // back to Chinese instead of throwing. getLocale(11) and getLocale(-1) both return
            // Locale("zh").
            default:
                locale = new Locale("zh");
        }
        // locale is assigned on every path, default included, so the definite-assignment check
        // passes and the method never returns null.
        return locale;
    }
}
