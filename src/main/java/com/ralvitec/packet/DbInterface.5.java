package com.ralvitec.packet;

import android.graphics.Bitmap;
import java.util.ArrayList;

/**
 * Holds the in-memory records for homework, question cards and answer cards. The nested classes
 * are non-static, so creating one needs an enclosing DbInterface instance, which is why the code
 * below writes (new DbInterface()).new ...
 */
public class DbInterface {

    /**
     * One page of one student's answers to a homework. generateHomeworkAnswerCardWithoutLock keeps
     * its answer list ordered by answerType and its line list ordered by begLineNO.
     */
    public class DbHomeworkAnswerCard{
        public long homeworkID;
        public long userID;
        public long questionAnswerID;	//多媒体答案ID
        public int pageNO;
        public int correctState;
        public int hasQuestionAnswer;
        public int uploadDataState;
        public int uploadFileState;

        public ArrayList<DbQuestionAnswer> questionAnswerList;
        public ArrayList<DbQuestionAnswerLine> questionAnserLineList;

        public DbHomeworkAnswerCard(){
            homeworkID = 0;
            userID = 0;
            questionAnswerID = 0;
            pageNO = 0;

            correctState = 0;

            //0:没有多媒体解析, 1:有多媒体解析
            hasQuestionAnswer = 0;

            //上传状态
            uploadDataState = 0;
            uploadFileState = 0;

            questionAnswerList = new ArrayList<>();

            questionAnserLineList = new ArrayList<>();
        }
    }

    /**
     * One student's submission to a homework. answerCardList holds one card per page, kept in
     * ascending pageNO order by generateHomeworkAnswerCardWithoutLock.
     */
    public  class DbHomeworkSubmit{
        public long homeworkID;
        public long userID;
        public String userName;
        public String studentID;
        public float score ;
        public int state ;
        public String submitTime;

        /**
         * 2 means the answer cards were fetched and 3 means fetching failed, as set by the methods
         * below. checkHomeworkAnswerCardCanCommit requires 2.
         */
        public int getAnswerCardState;
        public int setSubmitScoreState;

        public int isHasCorrected;

        public int alreadySubmitItems;
        public int alreadyCorrectItems;

        public ArrayList<DbHomeworkAnswerCard> answerCardList;

        public DbHomeworkSubmit(){
            homeworkID = 0;
            userID = 0;
            userName = "";
            studentID = "";

            score = 0.0F;

            //0:正在提交, 1:提交完成, 2:已经批改
            state = 0;

            submitTime = "";

            getAnswerCardState = 0;

            setSubmitScoreState = 0;

            isHasCorrected = 0;

            answerCardList = new ArrayList<>();

            alreadySubmitItems = 0;
            alreadyCorrectItems = 0;

        }
    }

    /**
     * One media answer record on an answer card page. Each generated card carries exactly one
     * record of answerType 1 and one of answerType 2.
     */
    public class DbQuestionAnswer{
        public long questionAnswerID;
        public long questionCardID;
        public int pageNO;
        public long answerUserID;
        public long userID;
        public String userName;
        //多媒体答案类型 1:答案, 2:解析
        public int answerType;
        public String answerTime;
        public String saveFile;

        public String localFile;
        public long fileSize;
        public String checkSum;

        /*文件下载阐述	0:还未下载,等待下载
                            1:下载中
                            2:已下载
                            3:下载错误
                            */
        public int downloadFileState;

        /*文件上传阐述	0:还未上传,等待上传
                            1:上传中
                            2:已上传
                            3:上传错误
                            */
        public int uploadFileState;

        /*
         * 事务状态:
         * 0. 没有
         * 1. 进行中
         * 2. 成功
         * 3. 失败
         */
        public int transactionState;

        public int setQuestionAnswerState;

        public int isLoadBmp;
        public Bitmap bmp;

        public DbQuestionAnswer(){
            questionAnswerID = 0;
            questionCardID = 0;
            pageNO = 0;
            answerUserID = 0;
            userID = 0;
            userName = "";
            answerType = 0;
            answerTime = "";
            saveFile = "";
            localFile = "";
            fileSize = 0;
            checkSum = "";

            downloadFileState = 0;
            uploadFileState = 0;

            transactionState = 0;

            setQuestionAnswerState = 0;

            isLoadBmp = 0;
            bmp = null;
        }
    }

    /**
     * Answer-side copy of a question card line. Its real area is copied from the card line's area
     * each time the card is generated.
     */
    public class DbQuestionAnswerLine{
        public long questionCardLineID;
        public long questionCardID;
        public long questionAnswerID;
        public int itemType;
        public int pageNO;
        public int begLineNO;
        public int endLineNO;

        public int realAreaLeft;
        public int realAreaTop;
        public int realAreaWidth;
        public int realAreaHeight;

        public ArrayList<DbQuestionAnswerItem> questionAnserItemList;

        public DbQuestionAnswerLine(){
            questionCardLineID = 0;
            questionCardID = 0;
            questionAnswerID = 0;
            itemType = 0;
            pageNO = 0;
            begLineNO = 0;
            endLineNO = 0;
            realAreaLeft = 0;
            realAreaTop = 0;
            realAreaWidth = 0;
            realAreaHeight = 0;

            questionAnserItemList = new ArrayList<>();
        }
    }


    /**
     * Answer-side copy of a question card selection. isSelected starts at 0 when generated.
     */
    public class DbQuestionAnswerSelect{
        public long questionCardSelectID;
        public long questionCardItemID;
        public long questionCardLineID;
        public long questionAnswerID;

        public int realAreaCenterX;
        public int realAreaCenterY;

        public int isSelected;

        public int selectSeq;

        public DbQuestionAnswerSelect(){
            questionCardSelectID = 0;
            questionCardItemID = 0;
            questionCardLineID = 0;
            questionAnswerID = 0;

            realAreaCenterX = 0;
            realAreaCenterY = 0;

            isSelected = 0;

            selectSeq = 0;

        }

    }

    public class DbQuestionPaper{
        public long questionPaperID;
        public String questionPaperName;
        public long questionCardID;
        public long courseID;
        public String courseName;
        public long gradeID;
        public String gradeName;
        public long userID;
        public String setName;
        public String createTime;
        public int pages;
        public int supportState;
        public int getQuestionCardState;
        public int getAnswerCardState;

        public DbQuestionCard questionCard;
        public ArrayList<DbQuestionPaperAnswerCard> answerCardList;

        public DbQuestionPaper(){
            questionPaperID = 0;
            questionPaperName = "";
            questionCardID = 0;
            courseID = 0;
            courseName = "";
            gradeID = 0;
            gradeName = "";
            userID = 0;
            setName = "";
            createTime = "";
            pages = 0;
            supportState = 0;
            getQuestionCardState = 0;
            getAnswerCardState = 0;

            questionCard = null;
            answerCardList = new ArrayList<>();
        }
    }

    public class DbQuestionCardSelect{
        public long questionCardSelectID;
        public long questionCardItemID;
        public long questionCardID;
        public long questionSelectID;

        public int areaCenterX;
        public int areaCenterY;

        public int selectSeq;

        public DbQuestionCardSelect(){
            questionCardSelectID = 0;
            questionCardItemID = 0;
            questionCardID = 0;
            questionSelectID = 0;

            areaCenterX = 0;
            areaCenterY = 0;

            selectSeq = 0;
        }
    }

    public class DbQuestionCardItem{
        public long questionCardItemID;
        public long questionCardLineID;
        public long questionCardID;
        public long questionItemID;

        public int areaLeft;
        public int areaTop;
        public int areaWidth;
        public int areaHeight;

        public int itemSeq;

        public ArrayList<DbQuestionCardSelect> questionCardSelectList;

        public DbQuestionCardItem(){
            questionCardItemID = 0;
            questionCardLineID = 0;
            questionCardID = 0;
            questionItemID = 0;

            areaLeft = 0;
            areaTop = 0;
            areaWidth = 0;
            areaHeight = 0;

            itemSeq = 0;

            questionCardSelectList = new ArrayList<>();
        }
    }

    public class DbQuestionCardLine{
        public long questionCardLineID;
        public long questionCardID;
        public int itemType;
        public int pageNO;
        public int begLineNO;
        public int endLineNO;

        public int areaLeft;
        public int areaTop;
        public int areaWidth;
        public int areaHeight;

        public ArrayList<DbQuestionCardItem> questionCardItemList;

        public DbQuestionCardLine(){
            questionCardLineID = 0;
            questionCardID = 0;
            itemType = 0;
            pageNO = 0;
            begLineNO = 0;
            endLineNO = 0;

            areaLeft = 0;
            areaTop = 0;
            areaWidth = 0;
            areaHeight = 0;

            questionCardItemList = new ArrayList<>();
        }
    }

    /**
     * One page of a question card. Pages are matched by pageNO, not by their position in the list.
     */
    public class DbQuestionCardPage{
        public int pageNO;
        public int answerLines;

        public ArrayList<DbQuestionCardLine> questionCardLineList;

        public DbQuestionCardPage(){
            pageNO = 0;
            answerLines = 0;

            questionCardLineList = new ArrayList<>();
        }
    }

    /**
     * Marks the answer-card fetch as failed (3) for every submission of each listed homework. It
     * holds the homework write lock for the whole scan.
     */
    public static void setGetHomeworkSubmitAnswerCardError(ArrayList<Long> homeowrkIDList){

        //write lock
        Transaction.homeworkLock.writeLock().lock();
        for(int i = 0; i < homeowrkIDList.size(); i++){
            for(int j = 0; j < Transaction.homeworkList.size(); j++){
                DbHomework homework = Transaction.homeworkList.get(j);

                // The Long is unboxed, so this compares by value. Every matching homework is
                // updated, and a duplicate ID only repeats the same update.
                if(homework.homeworkID == homeowrkIDList.get(i)){
                    for(int k = 0; k < homework.homeworkSubmitList.size(); k++){
                        DbHomeworkSubmit homeworkSubmit = homework.homeworkSubmitList.get(k);

                        // A fetch that already succeeded (2) is kept, so a failure report never
                        // overwrites a success.
                        if(homeworkSubmit.getAnswerCardState != 2){
                            homeworkSubmit.getAnswerCardState = 3;
                        }
                    }
                }
            }
        }
        Transaction.homeworkLock.writeLock().unlock();
    }


    /**
     * Marks the answer-card fetch as failed (3) for each listed question paper. A paper already at
     * 2 keeps its success.
     */
    public static void setGetQuestionPaperAnswerCardError(ArrayList<Long> questionPaperIDList){

        // write lock
        Transaction.myquestionPaperLock.writeLock().lock();
        for(int i = 0; i < questionPaperIDList.size(); i++){
            for(int j = 0; j < Transaction.myquestionPaperList.size(); j++){
                DbQuestionPaper paper = Transaction.myquestionPaperList.get(j);

                if(paper.questionPaperID == questionPaperIDList.get(i)){
                    if (paper.getAnswerCardState != 2) {
                        paper.getAnswerCardState = 3;
                    }
                }
            }
        }

        Transaction.myquestionPaperLock.writeLock().unlock();
    }

    /**
     * Marks the answer-card fetch as done (2) for every submission of each listed homework. This
     * applies unconditionally, so a failure (3) set earlier is overwritten.
     */
    public static void setGetHomeworkSubmitAnswerCardOK(ArrayList<Long> homeowrkIDList){
        //write lock
        Transaction.homeworkLock.writeLock().lock();
        for(int i = 0; i < homeowrkIDList.size(); i++){
            for(int j = 0; j < Transaction.homeworkList.size(); j++){
                DbHomework homework = Transaction.homeworkList.get(j);

                if(homework.homeworkID == homeowrkIDList.get(i)){
                    for(int k = 0; k < homework.homeworkSubmitList.size(); k++){
                        DbHomeworkSubmit homeworkSubmit = homework.homeworkSubmitList.get(k);

                        homeworkSubmit.getAnswerCardState = 2;
                    }
                }
            }
        }
        Transaction.homeworkLock.writeLock().unlock();
    }

    /**
     * Marks the answer-card fetch as done (2) for each listed question paper, whatever its
     * previous state.
     */
    public static void setGetQuestionPaperAnswerCardOK(ArrayList<Long> questionPaperIDList){
        // write lock
        Transaction.myquestionPaperLock.writeLock().lock();
        for(int i = 0; i < questionPaperIDList.size(); i++){
            for(int j = 0; j < Transaction.myquestionPaperList.size(); j++){
                DbQuestionPaper paper = Transaction.myquestionPaperList.get(j);

                if (paper.questionPaperID == questionPaperIDList.get(i)) {
                    paper.getAnswerCardState = 2;
                }
            }
        }

        Transaction.myquestionPaperLock.writeLock().unlock();
    }


    /**
     * Builds or refreshes the answer card for one page of a submission from the homework's
     * question card. It returns 2 if there is no question card, 1 if the submission is already
     * corrected, and 0 otherwise. It takes no lock while adding to shared lists, so callers
     * sharing these objects should hold Transaction.homeworkLock for writing.
     */
    public static int generateHomeworkAnswerCardWithoutLock(DbHomework homework, DbHomeworkSubmit homeworkSubmit, int pageNO){

        if(homework.questionCard == null){
            return 2;
        }

        // Per the state comment, 2 means already corrected. Such a submission is returned
        // unchanged before anything is created.
        if(homeworkSubmit.state >= 2){
            return 1;
        }

        // Only the page whose pageNO equals the argument is processed. If no page matches, nothing
        // changes and the result is still 0.
        for(int i = 0; i < homework.questionCard.questionCardPageList.size(); i++){
            DbQuestionCardPage questionCardPage = homework.questionCard.questionCardPageList.get(i);

            if(questionCardPage.pageNO == pageNO){
                // An existing card for this page is reused, so repeated calls merge into it
                // instead of duplicating it.
                DbHomeworkAnswerCard homeworkAnswerCard = getDbHomeworkAnswerCardWithoutLock(homeworkSubmit, questionCardPage.pageNO);

                if(homeworkAnswerCard == null){
                    homeworkAnswerCard = (new DbInterface()).new DbHomeworkAnswerCard();
                    homeworkAnswerCard.homeworkID = homeworkSubmit.homeworkID;
                    homeworkAnswerCard.userID = homeworkSubmit.userID;
                    homeworkAnswerCard.questionAnswerID = 0;
                    homeworkAnswerCard.pageNO = questionCardPage.pageNO;
                    homeworkAnswerCard.correctState = 0;

                    // Sorted insert by pageNO. If the last card's page is greater than the new
                    // one, the new card goes before the first card with an equal or greater page;
                    // otherwise it is appended. For example, pages [1,3] plus 2 gives [1,2,3], and
                    // [1,3] plus 3 gives [1,3,3]. This keeps the order only if the list was
                    // already ascending.
                    if(homeworkSubmit.answerCardList.size() == 0){
                        homeworkSubmit.answerCardList.add(homeworkAnswerCard);
                    }
                    else if(homeworkSubmit.answerCardList.get(homeworkSubmit.answerCardList.size() - 1).pageNO > homeworkAnswerCard.pageNO){
                        for(int j = 0; j < homeworkSubmit.answerCardList.size(); j++){
                            if(homeworkSubmit.answerCardList.get(j).pageNO >= homeworkAnswerCard.pageNO){
                                homeworkSubmit.answerCardList.add(j, homeworkAnswerCard);
                                break;
                            }
                        }
                    }
                    else{
                        homeworkSubmit.answerCardList.add(homeworkAnswerCard);
                    }
                }

                // Ensures an answerType 1 record exists. An existing one is left untouched, state
                // and file included.
                DbQuestionAnswer questionAnswer1 = null;
                for(int j = 0; j < homeworkAnswerCard.questionAnswerList.size(); j++){
                    if(homeworkAnswerCard.questionAnswerList.get(j).answerType == 1){
                        questionAnswer1 = homeworkAnswerCard.questionAnswerList.get(j);
                        break;
                    }
                }

                if(questionAnswer1 == null){
                    questionAnswer1 = (new DbInterface()).new DbQuestionAnswer();
                    questionAnswer1.questionAnswerID = 0;
                    questionAnswer1.questionCardID =  homework.questionCard.questionCardID;
                    questionAnswer1.pageNO = questionCardPage.pageNO;
                    questionAnswer1.userID = homeworkSubmit.userID;
                    questionAnswer1.userName = homeworkSubmit.userName;
                    questionAnswer1.answerType  = 1;

                    // The same sorted insert, keyed on answerType. Because type 1 is ensured
                    // before type 2, it ends up ahead of type 2.
                    if(homeworkAnswerCard.questionAnswerList.size() == 0){
                        homeworkAnswerCard.questionAnswerList.add(questionAnswer1);
                    }
                    else if(homeworkAnswerCard.questionAnswerList.get(homeworkAnswerCard.questionAnswerList.size() - 1).answerType > questionAnswer1.answerType){
                        for(int j = 0; j < homeworkAnswerCard.questionAnswerList.size(); j++){
                            if(homeworkAnswerCard.questionAnswerList.get(j).answerType >= questionAnswer1.answerType){
                                homeworkAnswerCard.questionAnswerList.add(j, questionAnswer1);
                                break;
                            }
                        }
                    }
                    else
                        homeworkAnswerCard.questionAnswerList.add(questionAnswer1);
                }

                // Ensures an answerType 2 record exists, in the same way as type 1.
                DbQuestionAnswer questionAnswer2 = null;
                for(int j = 0; j < homeworkAnswerCard.questionAnswerList.size(); j++){
                    if(homeworkAnswerCard.questionAnswerList.get(j).answerType == 2){
                        questionAnswer2 = homeworkAnswerCard.questionAnswerList.get(j);
                        break;
                    }
                }

                if(questionAnswer2 == null){
                    questionAnswer2 = (new DbInterface()).new DbQuestionAnswer();
                    questionAnswer2.questionAnswerID = 0;
                    questionAnswer2.questionCardID =  homework.questionCard.questionCardID;
                    questionAnswer2.pageNO = questionCardPage.pageNO;
                    questionAnswer2.userID =  homeworkSubmit.userID;
                    questionAnswer2.userName =  homeworkSubmit.userName;
                    questionAnswer2.answerType  = 2;

                    if(homeworkAnswerCard.questionAnswerList.size() == 0){
                        homeworkAnswerCard.questionAnswerList.add(questionAnswer2);

                    }
                    else if(homeworkAnswerCard.questionAnswerList.get(homeworkAnswerCard.questionAnswerList.size() - 1).answerType > questionAnswer2.answerType){
                        for(int j = 0; j < homeworkAnswerCard.questionAnswerList.size(); j++){
                            if(homeworkAnswerCard.questionAnswerList.get(j).answerType >= questionAnswer2.answerType){
                                homeworkAnswerCard.questionAnswerList.add(j, questionAnswer2);
                                break;
                            }
                        }
                    }
                    else
                        homeworkAnswerCard.questionAnswerList.add(questionAnswer2);
                }


                // Card lines are matched to answer lines by questionCardLineID.
                for(int j = 0; j < questionCardPage.questionCardLineList.size(); j++){
                    DbQuestionCardLine questionCardLine = questionCardPage.questionCardLineList.get(j);
                    DbQuestionAnswerLine questionAnswerLine = null;
                    for(int k = 0; k < homeworkAnswerCard.questionAnserLineList.size(); k++){
                        if(homeworkAnswerCard.questionAnserLineList.get(k).questionCardLineID == questionCardLine.questionCardLineID){
                            questionAnswerLine = homeworkAnswerCard.questionAnserLineList.get(k);
                            break;
                        }
                    }

                    // An existing answer line keeps its IDs, line numbers and items. Only its real
                    // area is refreshed from the card.
                    if(questionAnswerLine != null){
                        questionAnswerLine.realAreaLeft = questionCardLine.areaLeft;
                        questionAnswerLine.realAreaTop = questionCardLine.areaTop;
                        questionAnswerLine.realAreaWidth = questionCardLine.areaWidth;
                        questionAnswerLine.realAreaHeight = questionCardLine.areaHeight;
                    }
                    else{
                        questionAnswerLine = (new DbInterface()).new DbQuestionAnswerLine();
                        questionAnswerLine.questionCardLineID = questionCardLine.questionCardLineID;
                        questionAnswerLine.questionCardID = questionCardLine.questionCardID;
                        questionAnswerLine.questionAnswerID = 0;
                        questionAnswerLine.itemType = questionCardLine.itemType;
                        questionAnswerLine.pageNO = questionCardLine.pageNO;
                        questionAnswerLine.begLineNO = questionCardLine.begLineNO;
                        questionAnswerLine.endLineNO = questionCardLine.endLineNO;
                        questionAnswerLine.realAreaLeft = questionCardLine.areaLeft;
                        questionAnswerLine.realAreaTop = questionCardLine.areaTop;
                        questionAnswerLine.realAreaWidth = questionCardLine.areaWidth;
                        questionAnswerLine.realAreaHeight = questionCardLine.areaHeight;

                        // The same sorted insert, keyed on begLineNO. Lines with equal begLineNO
                        // are placed according to the tie rule described for pageNO.
                        if(homeworkAnswerCard.questionAnserLineList.size() == 0){
                            homeworkAnswerCard.questionAnserLineList.add(questionAnswerLine);
                        }
                        else if(homeworkAnswerCard.questionAnserLineList.get(homeworkAnswerCard.questionAnserLineList.size() - 1).begLineNO > questionAnswerLine.begLineNO){
                            for(int k = 0; k < homeworkAnswerCard.questionAnserLineList.size(); k++){
                                if(homeworkAnswerCard.questionAnserLineList.get(k).begLineNO >= questionAnswerLine.begLineNO){
                                    homeworkAnswerCard.questionAnserLineList.add(k, questionAnswerLine);
                                    break;
                                }
                            }
                        }
                        else{
                            homeworkAnswerCard.questionAnserLineList.add(questionAnswerLine);
                        }
                    }


                    for(int k = 0; k < questionCardLine.questionCardItemList.size(); k++){
                        DbQuestionCardItem questionCardItem = questionCardLine.questionCardItemList.get(k);
                        DbQuestionAnswerItem questionAnswerItem = null;

                        // Card items are matched to answer items by questionCardItemID, within
                        // this answer line only.
                        for(int m = 0; m < questionAnswerLine.questionAnserItemList.size(); m++){
                            if(questionAnswerLine.questionAnserItemList.get(m).questionCardItemID == questionCardItem.questionCardItemID){
                                questionAnswerItem = questionAnswerLine.questionAnserItemList.get(m);
                                break;
                            }
                        }

                        // An existing item keeps its correction flag and score. Only its area is
                        // refreshed.
                        if(questionAnswerItem != null){
                            questionAnswerItem.realAreaLeft = questionCardItem.areaLeft;
                            questionAnswerItem.realAreaTop = questionCardItem.areaTop;
                            questionAnswerItem.realAreaWidth = questionCardItem.areaWidth;
                            questionAnswerItem.realAreaHeight = questionCardItem.areaHeight;
                        }
                        else{
                            questionAnswerItem = (new DbInterface()).new DbQuestionAnswerItem();
                            questionAnswerItem.questionCardItemID = questionCardItem.questionCardItemID;
                            questionAnswerItem.questionCardLineID = questionCardItem.questionCardLineID;
                            questionAnswerItem.questionAnswerID = 0;
                            questionAnswerItem.realAreaLeft = questionCardItem.areaLeft;
                            questionAnswerItem.realAreaTop = questionCardItem.areaTop;
                            questionAnswerItem.realAreaWidth = questionCardItem.areaWidth;
                            questionAnswerItem.realAreaHeight = questionCardItem.areaHeight;
                            questionAnswerItem.isCorrect = 0;
                            questionAnswerItem.score = 0.0F;
                            questionAnswerItem.itemSeq = questionCardItem.itemSeq;

                            // The same sorted insert, keyed on itemSeq.
                            if(questionAnswerLine.questionAnserItemList.size() == 0){
                                questionAnswerLine.questionAnserItemList.add(questionAnswerItem);
                            }
                            else if(questionAnswerLine.questionAnserItemList.get(questionAnswerLine.questionAnserItemList.size() -1).itemSeq > questionAnswerItem.itemSeq){
                                for(int m = 0; m < questionAnswerLine.questionAnserItemList.size(); m++){
                                    if(questionAnswerLine.questionAnserItemList.get(m).itemSeq >= questionAnswerItem.itemSeq){
                                        questionAnswerLine.questionAnserItemList.add(m, questionAnswerItem);
                                        break;
                                    }
                                }
                            }
                            else{
                                questionAnswerLine.questionAnserItemList.add(questionAnswerItem);
                            }
                        }

                        for(int m = 0; m < questionCardItem.questionCardSelectList.size(); m++){
                            DbQuestionCardSelect questionCardSelect = questionCardItem.questionCardSelectList.get(m);
                            DbQuestionAnswerSelect questionAnswerSelect = null;
                            // Selections are matched by questionCardSelectID, within this answer
                            // item only.
                            for(int n = 0; n < questionAnswerItem.questionAnserSelectList.size(); n++){
                                if(questionAnswerItem.questionAnserSelectList.get(n).questionCardSelectID == questionCardSelect.questionCardSelectID){
                                    questionAnswerSelect = questionAnswerItem.questionAnserSelectList.get(n);
                                    break;
                                }
                            }

                            if(questionAnswerSelect != null){
                                questionAnswerSelect.realAreaCenterX = questionCardSelect.areaCenterX;
                                questionAnswerSelect.realAreaCenterY = questionCardSelect.areaCenterY;
                            }
                            else{

                                questionAnswerSelect = (new DbInterface()).new DbQuestionAnswerSelect();
                                questionAnswerSelect.questionCardSelectID = questionCardSelect.questionCardSelectID;
                                questionAnswerSelect.questionCardItemID = questionCardSelect.questionCardItemID;
                                // The line ID is taken from the answer item because
                                // DbQuestionCardSelect has no line ID field.
                                questionAnswerSelect.questionCardLineID = questionAnswerItem.questionCardLineID;
                                questionAnswerSelect.questionAnswerID = 0;
                                questionAnswerSelect.realAreaCenterX = questionCardSelect.areaCenterX;
                                questionAnswerSelect.realAreaCenterY = questionCardSelect.areaCenterY;
                                questionAnswerSelect.isSelected = 0;
                                questionAnswerSelect.selectSeq = questionCardSelect.selectSeq;

                                // The same sorted insert, keyed on selectSeq.
                                if(questionAnswerItem.questionAnserSelectList.size() == 0){
                                    questionAnswerItem.questionAnserSelectList.add(questionAnswerSelect);
                                }
                                else if(questionAnswerItem.questionAnserSelectList.get(questionAnswerItem.questionAnserSelectList.size() - 1).selectSeq > questionAnswerSelect.selectSeq){
                                    for(int n = 0; n < questionAnswerItem.questionAnserSelectList.size(); n++){
                                        if(questionAnswerItem.questionAnserSelectList.get(n).selectSeq >= questionAnswerSelect.selectSeq){
                                            questionAnswerItem.questionAnserSelectList.add(n, questionAnswerSelect);
                                            break;
                                        }
                                    }
                                }
                                else{
                                    questionAnswerItem.questionAnserSelectList.add(questionAnswerSelect);
                                }
                            }
                        }
                    }
                }
            }
        }

        // This is returned both when the page was generated and when no card page had the
        // requested pageNO.
        return 0;
    }


    // 判断答卷是否已经准备好了用来批改
    public static int checkHomeworkAnswerCardCanCommit(DbHomework homework, DbHomeworkSubmit homeworkSubmit){

        // Every return path below releases this read lock before leaving.
        Transaction.homeworkLock.readLock().lock();

        // Returns 0 unless the question card was fetched (2) and is present.
        if(homework.getQuestionCardState != 2 || homework.questionCard == null){
            Transaction.homeworkLock.readLock().unlock();
            return 0;
        }
        // Returns 0 unless this submission's answer cards were fetched (2).
        if(homeworkSubmit.getAnswerCardState != 2){
            Transaction.homeworkLock.readLock().unlock();
            return 0;
        }

        // A submission with no answer cards passes this loop and returns 1.
        for(int i = 0; i < homeworkSubmit.answerCardList.size(); i++){
            DbHomeworkAnswerCard homeworkAnswerCard = homeworkSubmit.answerCardList.get(i);
            for(int j = 0; j < homeworkAnswerCard.questionAnswerList.size(); j++){
                DbQuestionAnswer homeworkQuestionAnswer = homeworkAnswerCard.questionAnswerList.get(j);
                // Only answerType 2 records hold up the result. Type 1 records are not checked.
                if(homeworkQuestionAnswer.answerType != 2){
                    continue;
                }
                // Returns 0 while a download is in progress (1) or has failed (3). Records not yet
                // downloaded (0) or already downloaded (2) do not block.
                if(homeworkQuestionAnswer.downloadFileState == 1 || homeworkQuestionAnswer.downloadFileState == 3){
                    Transaction.homeworkLock.readLock().unlock();
                    return 0;
                }
            }
        }
        Transaction.homeworkLock.readLock().unlock();
        return 1;
    }
}
