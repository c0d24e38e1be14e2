package com.galvobex.aemus.Read4SpeechExperiments;

/**
 * Resource ids of the project.
 */
public final class R {

    private R() {
    }

    public static final class array {
        public static int lang = 2130903040;
        public static int langValues = 2130903041;
        public static int theme = 2130903042;
        public static int themeValues = 2130903043;

        private array() {
        }
    }

    public static final class color {
        public static int black_overlay = 2131099681;
        public static int notRecorded = 2131100584;
        public static int record = 2131100596;
        public static int recorded = 2131100597;
        public static int recording = 2131100598;

        private color() {
        }
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131165265;
        public static int activity_vertical_margin = 2131165266;
        public static int dialog_margin = 2131165330;
        public static int main_button_size = 2131166050;
        public static int min_touch_target = 2131166089;
        public static int sentence_image_max_height = 2131166312;
        public static int status_height = 2131166313;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int ic_next = 2131230875;
        public static int ic_play = 2131230876;
        public static int ic_previous = 2131230877;
        public static int ic_record = 2131230878;
        public static int ic_send = 2131230880;
        public static int ic_stop = 2131230881;

        private drawable() {
        }
    }

    public static final class id {
        public static int checkbox = 2131296375;
        public static int clear = 2131296379;
        public static int fragmentLayout = 2131296464;
        public static int imageSentence = 2131296493;
        public static int instructions = 2131296499;
        public static int instructionsIcon = 2131296500;
        public static int instructionsStep = 2131296501;
        public static int instructionsText = 2131296502;
        public static int level = 2131296515;
        public static int messageAnchor = 2131296551;
        public static int next_button = 2131296601;
        public static int pager = 2131296636;
        public static int play_button = 2131296648;
        public static int previous_button = 2131296656;
        public static int progress = 2131296657;
        public static int progressBar1 = 2131296658;
        public static int rec_button = 2131296664;
        public static int root = 2131296674;
        public static int send = 2131296703;
        public static int sentence = 2131296704;
        public static int sentenceNumber = 2131296705;
        public static int settings = 2131296706;
        public static int settings_container = 2131296707;
        public static int status = 2131296743;
        public static int statusBlock = 2131296744;


        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int fragment_main = 2131492910;
        public static int instructions = 2131492914;


        private layout() {
        }
    }

    public static final class menu {
        public static int main = 2131623936;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;

        private mipmap() {
        }
    }

    public static final class plurals {
        public static int fileLoaded = 2131755008;
        public static int recordedCount = 2131755010;
        public static int sentenceSetSummary = 2131755011;

        private plurals() {
        }
    }

    public static final class string {
        public static int SentencesTitle = 2131820544;
        public static int aboutTitle = 2131820572;
        public static int allRecordedMessage = 2131820573;
        public static int allRecordedTitle = 2131820574;
        public static int app_name = 2131820576;
        public static int appearanceTitle = 2131820578;
        public static int audioLevel = 2131820579;
        public static int autoNextSummary = 2131820580;
        public static int autoNextTitle = 2131820581;
        public static int back = 2131820582;
        public static int bluetoothSummary = 2131820583;
        public static int bluetoothTitle = 2131820584;
        public static int cancel = 2131820603;
        public static int cleanMessage = 2131820607;
        public static int cleanTitle = 2131820608;
        public static int delete = 2131820611;
        public static int handsfreeSummary = 2131820618;
        public static int handsfreeTitle = 2131820619;
        public static int imagesSummary = 2131820622;
        public static int imagesTitle = 2131820623;
        public static int instructions1 = 2131820624;
        public static int instructions2 = 2131820625;
        public static int instructions3 = 2131820626;
        public static int instructionsStep = 2131820627;
        public static int intructionTitle = 2131820628;
        public static int invalidDuplicateId = 2131820629;
        public static int invalidId = 2131820630;
        public static int invalidNoLinesFile = 2131820631;
        public static int invalidNoSentences = 2131820632;
        public static int invalidNothingToShow = 2131820633;
        public static int issuesUrl = 2131820634;
        public static int langTTSTitle = 2131820636;
        public static int later = 2131820637;
        public static int loadError = 2131820638;
        public static int loadErrorReason = 2131820639;
        public static int mandatorySentencesTitle = 2131820659;
        public static int microphoneDenied = 2131820687;
        public static int microphoneNeeded = 2131820688;
        public static int newRecord = 2131820763;
        public static int next = 2131820764;
        public static int nextSentence = 2131820765;
        public static int noBrowser = 2131820766;
        public static int noFileManager = 2131820767;
        public static int noRecordToDelete = 2131820768;
        public static int noRecords = 2131820769;
        public static int notSpaceTitle = 2131820770;
        public static int ok = 2131820772;
        public static int openAppSettings = 2131820773;
        public static int play = 2131820779;
        public static int previousSentence = 2131820781;
        public static int record = 2131820782;
        public static int recordError = 2131820783;
        public static int recordFailed = 2131820784;
        public static int recordingReplaced = 2131820785;
        public static int reportSummary = 2131820786;
        public static int reportTitle = 2131820787;
        public static int sendFailed = 2131820792;
        public static int sendMessage = 2131820793;
        public static int sendText = 2131820794;
        public static int sendTitle = 2131820795;
        public static int senteceFileNeeded = 2131820796;
        public static int sentenceNumber = 2131820797;
        public static int setSpeakerID = 2131820798;
        public static int settings = 2131820799;
        public static int settingsTitle = 2131820800;
        public static int settingsUser = 2131820801;
        public static int showAtStart = 2131820802;
        public static int spaceNeeded = 2131820805;
        public static int speakerIDHint = 2131820806;
        public static int speakerIDTitle = 2131820807;
        public static int speakerIdNotSet = 2131820808;
        public static int start = 2131820809;
        public static int statusGetReady = 2131820810;
        public static int statusListen = 2131820811;
        public static int statusNotRecorded = 2131820812;
        public static int statusPlaying = 2131820813;
        public static int statusReadNow = 2131820814;
        public static int statusRecorded = 2131820815;
        public static int statusRecording = 2131820816;
        public static int statusTooLoud = 2131820817;
        public static int statusTooQuiet = 2131820818;
        public static int stop = 2131820820;
        public static int stopOnSilenceSummary = 2131820821;
        public static int stopOnSilenceTitle = 2131820822;
        public static int thanksMessage = 2131820824;
        public static int thanksTitle = 2131820825;
        public static int themeDark = 2131820826;
        public static int themeLight = 2131820827;
        public static int themeSystem = 2131820828;
        public static int themeTitle = 2131820829;
        public static int tooLoud = 2131820830;
        public static int tooQuiet = 2131820831;
        public static int undo = 2131820832;
        public static int voiceNotAvailable = 2131820835;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131886091;


        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2132017152;
        public static int settings = 2132017158;


        private xml() {
        }
    }
}
