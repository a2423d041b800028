package com.ralvitec.packet;

import android.graphics.Bitmap;
import com.ralvitec.common.MyHandler;
import java.util.ArrayList;

/**
 * Data holders for a question paper, its answer-sheet template and one user's answers, plus
 * helpers that build and update the answer tree. The template runs card page > line > item >
 * select. The answers run answer card > answer line > answer item > answer select, each linked to
 * the template by the card IDs.
 */
public class DbInterface {

    /**
     * One selectable mark on a card item, located by its center point.
     */
    public class DbQuestionCardSelect {
        public long questionCardSelectID = 0;
        public long questionCardItemID = 0;
        public long questionCardID = 0;
        public long questionSelectID = 0;
        public int areaCenterX = 0;
        public int areaCenterY = 0;
        public int selectSeq = 0;
    }

    public class DbQuestionCardItem {
        public long questionCardItemID = 0;
        public long questionCardLineID = 0;
        public long questionCardID = 0;
        public long questionItemID = 0;
        public int areaLeft = 0;
        public int areaTop = 0;
        public int areaWidth = 0;
        public int areaHeight = 0;
        public int itemSeq = 0;

        public ArrayList<DbQuestionCardSelect> questionCardSelectList = new ArrayList<DbQuestionCardSelect>();
    }

    /**
     * A block of answer lines on one card page; begLineNO and endLineNO bound it, and the area
     * fields place it on the page.
     */
    public class DbQuestionCardLine {
        public long questionCardLineID = 0;
        public long questionCardID = 0;
        public int itemType = 0;
        public int pageNO = 0;
        public int begLineNO = 0;
        public int endLineNO = 0;
        public int areaLeft = 0;
        public int areaTop = 0;
        public int areaWidth = 0;
        public int areaHeight = 0;

        public ArrayList<DbQuestionCardItem> questionCardItemList = new ArrayList<DbQuestionCardItem>();
    }

    public class DbQuestionCardPage {
        public int pageNO = 0;
        public int answerLines = 0;                    //总行数
        public ArrayList<DbQuestionCardLine> questionCardLineList = new ArrayList<DbQuestionCardLine>();
    }

    public class DbQuestionPaper {
        public long questionPaperID = 0;
        public String questionPaperName = "";
        public long questionCardID = 0;
        public long courseID = 0;
        public String courseName = "";
        public long gradeID = 0;
        public String gradeName = "";
        public long userID = 0;            //创建人
        public String setName = "";        //创建姓名
        public String createTime = "";
        public int pages = 0;    //总页数
        public int supportState = 0;
        public int getQuestionCardState = 0;
        public int getAnswerCardState = 0;
        public DbQuestionCard questionCard = null;
        public ArrayList<DbQuestionPaperAnswerCard> answerCardList = new ArrayList<DbQuestionPaperAnswerCard>();
    }

    /**
     * One page of a paper answered by one user; questionAnswerID is 0 until the data upload
     * succeeds.
     */
    public class DbQuestionPaperAnswerCard {
        public long questionPaperID = 0;
        public long userID = 0;        //答卷人
        public long questionAnswerID = 0;
        public int pageNO = 0;
        public int uploadDataState = 0;
        public int uploadFileState = 0;
        public ArrayList<DbQuestionAnswer> questionAnswerList = new ArrayList<DbQuestionAnswer>();
        public ArrayList<DbQuestionAnswerLine> questionAnserLineList = new ArrayList<DbQuestionAnswerLine>();
    }

    /**
     * Answer-side copy of a DbQuestionCardLine; the real area fields are copied from the card
     * line's area.
     */
    public class DbQuestionAnswerLine {
        public long questionCardLineID = 0;
        public long questionCardID = 0;
        public long questionAnswerID = 0;
        public int itemType = 0;
        public int pageNO = 0;
        public int begLineNO = 0;
        public int endLineNO = 0;
        public int realAreaLeft = 0;
        public int realAreaTop = 0;
        public int realAreaWidth = 0;
        public int realAreaHeight = 0;

        public ArrayList<DbQuestionAnswerItem> questionAnserItemList = new ArrayList<DbQuestionAnswerItem>();
    }

    public class DbQuestionAnswerSelect {
        public long questionCardSelectID = 0;
        public long questionCardItemID = 0;
        public long questionCardLineID = 0;
        public long questionAnswerID = 0;
        public int realAreaCenterX = 0;
        public int realAreaCenterY = 0;
        /**
         * 0 when created from the card.
         */
        public int isSelected = 0;
        public int selectSeq = 0;
    }

    public class DbQuestionAnswer {
        public long questionAnswerID = 0;
        public long questionCardID = 0;
        public int pageNO = 0;
        public long answerUserID = 0;
        public long userID = 0;
        public String userName = "";
        public int answerType = 0;
        public String answerTime = "";
        public String saveFile = "";
        public String localFile = "";
        public long fileSize = 0;
        public String checkSum = "";
        public int downloadFileState = 0;
        public int uploadFileState = 0;
        public int transactionState = 0;
        public int setQuestionAnswerState = 0;
        public int isLoadBmp = 0;
        public Bitmap bmp = null;
    }


    /**
     * Builds or refreshes the answer card for one page so its lines, items and selects mirror the
     * question card's page, matched by questionCardLineID, questionCardItemID and
     * questionCardSelectID. It takes no lock while changing answerCardList and the nested lists,
     * which the other methods here change under Transaction.myquestionPaperLock's write lock.
     * Returns 2 when the paper has no question card, otherwise 0. It also returns 0 when no page
     * has pageNO, and then nothing is added.
     */
    static public int generateQuestionPaperAnswerCardWithoutLock(DbQuestionPaper dbQuestionPaper, int pageNO) {
        int ret = -1;

        if (dbQuestionPaper.questionCard == null) {
            ret = 2;
        } else {
            DbQuestionCardPage dbQuestionCardPage = null;
            for (int i = 0; i < dbQuestionPaper.questionCard.questionCardPageList.size(); i++) {
                dbQuestionCardPage = dbQuestionPaper.questionCard.questionCardPageList.get(i);
                // Every page with this pageNO is processed, not only the first.
                if (dbQuestionCardPage.pageNO != pageNO) {
                    continue;
                }

                DbQuestionPaperAnswerCard dbQuestionPaperAnswerCard = getDbQuestionPaperAnswerCardWithoutLock(dbQuestionPaper, dbQuestionCardPage.pageNO);
                if (dbQuestionPaperAnswerCard == null) {
                    // These classes are inner, not static, so each instance needs an enclosing
                    // DbInterface.
                    dbQuestionPaperAnswerCard = new DbInterface().new DbQuestionPaperAnswerCard();
                    dbQuestionPaperAnswerCard.questionPaperID = dbQuestionPaper.questionPaperID;
                    dbQuestionPaperAnswerCard.userID = NetInterface.userID;
                    // Stays 0 until setUploadQuestionPaperAnswerDataState stores the ID from a
                    // successful data upload; the same holds for the other questionAnswerID zeros
                    // below.
                    dbQuestionPaperAnswerCard.questionAnswerID = 0;
                    dbQuestionPaperAnswerCard.pageNO = dbQuestionCardPage.pageNO;

                    // Sorted insert by pageNO. An empty list is appended to. If the last card's
                    // pageNO is larger, the new card goes before the first one with pageNO >= its
                    // own; otherwise it is appended. With pages [1,3,5], a new 3 lands at index 1,
                    // ahead of the existing 3, and a new 6 is appended. The list stays ascending
                    // only if it already was.
                    if (dbQuestionPaper.answerCardList.size() == 0) {
                        dbQuestionPaper.answerCardList.add(dbQuestionPaperAnswerCard);
                    } else if (dbQuestionPaper.answerCardList.get(dbQuestionPaper.answerCardList.size() - 1).pageNO > dbQuestionPaperAnswerCard.pageNO) {
                        for (int j = 0; j < dbQuestionPaper.answerCardList.size(); j++) {
                            if (dbQuestionPaper.answerCardList.get(j).pageNO >= dbQuestionPaperAnswerCard.pageNO) {
                                dbQuestionPaper.answerCardList.add(j, dbQuestionPaperAnswerCard);
                                break;
                            }
                        }
                    } else {
                        dbQuestionPaper.answerCardList.add(dbQuestionPaperAnswerCard);
                    }
                }

                // A page gets at most one answer with answerType 2; the upload step sends a file
                // for answers of that type.
                DbQuestionAnswer dbQuestionAnswer = null;
                for (int j = 0; j < dbQuestionPaperAnswerCard.questionAnswerList.size(); j++) {
                    if (dbQuestionPaperAnswerCard.questionAnswerList.get(j).answerType == 2) {
                        dbQuestionAnswer = dbQuestionPaperAnswerCard.questionAnswerList.get(j);
                        break;
                    }
                }
                if (dbQuestionAnswer == null) {
                    dbQuestionAnswer = new DbInterface().new DbQuestionAnswer();
                    dbQuestionAnswer.questionAnswerID = 0;
                    dbQuestionAnswer.questionCardID = dbQuestionPaper.questionCard.questionCardID;
                    dbQuestionAnswer.pageNO = dbQuestionCardPage.pageNO;
                    dbQuestionAnswer.userID = NetInterface.userID;
                    dbQuestionAnswer.userName = NetInterface.userName;
                    dbQuestionAnswer.answerType = 2;

                    // Same sorted insert as for answerCardList, keyed on answerType.
                    if (dbQuestionPaperAnswerCard.questionAnswerList.size() == 0) {
                        dbQuestionPaperAnswerCard.questionAnswerList.add(dbQuestionAnswer);
                    } else if (dbQuestionPaperAnswerCard.questionAnswerList.get(dbQuestionPaperAnswerCard.questionAnswerList.size() - 1).answerType > dbQuestionAnswer.answerType) {
                        for (int j = 0; j < dbQuestionPaperAnswerCard.questionAnswerList.size(); j++) {
                            if (dbQuestionPaperAnswerCard.questionAnswerList.get(j).answerType >= dbQuestionAnswer.answerType) {
                                dbQuestionPaperAnswerCard.questionAnswerList.add(j, dbQuestionAnswer);
                                break;
                            }
                        }
                    } else {
                        dbQuestionPaperAnswerCard.questionAnswerList.add(dbQuestionAnswer);
                    }
                }

                for (int j = 0; j < dbQuestionCardPage.questionCardLineList.size(); j++) {
                    DbQuestionCardLine dbQuestionCardLine = dbQuestionCardPage.questionCardLineList.get(j);
                    DbQuestionAnswerLine dbQuestionAnswerLine = null;
                    for (int k = 0; k < dbQuestionPaperAnswerCard.questionAnserLineList.size(); k++) {
                        if (dbQuestionPaperAnswerCard.questionAnserLineList.get(k).questionCardLineID == dbQuestionCardLine.questionCardLineID) {
                            dbQuestionAnswerLine = dbQuestionPaperAnswerCard.questionAnserLineList.get(k);
                            break;
                        }
                    }
                    // A line already present keeps its other fields and child lists; only the four
                    // area values are refreshed from the card, so rerunning this does not clear
                    // recorded answers.
                    if (dbQuestionAnswerLine != null) {
                        dbQuestionAnswerLine.realAreaLeft = dbQuestionCardLine.areaLeft;
                        dbQuestionAnswerLine.realAreaTop = dbQuestionCardLine.areaTop;
                        dbQuestionAnswerLine.realAreaWidth = dbQuestionCardLine.areaWidth;
                        dbQuestionAnswerLine.realAreaHeight = dbQuestionCardLine.areaHeight;
                    } else {
                        dbQuestionAnswerLine = new DbInterface().new DbQuestionAnswerLine();
                        dbQuestionAnswerLine.questionCardLineID = dbQuestionCardLine.questionCardLineID;
                        dbQuestionAnswerLine.questionCardID = dbQuestionCardLine.questionCardID;
                        dbQuestionAnswerLine.questionAnswerID = 0;
                        dbQuestionAnswerLine.itemType = dbQuestionCardLine.itemType;
                        dbQuestionAnswerLine.pageNO = dbQuestionCardLine.pageNO;
                        dbQuestionAnswerLine.begLineNO = dbQuestionCardLine.begLineNO;
                        dbQuestionAnswerLine.endLineNO = dbQuestionCardLine.endLineNO;
                        dbQuestionAnswerLine.realAreaLeft = dbQuestionCardLine.areaLeft;
                        dbQuestionAnswerLine.realAreaTop = dbQuestionCardLine.areaTop;
                        dbQuestionAnswerLine.realAreaWidth = dbQuestionCardLine.areaWidth;
                        dbQuestionAnswerLine.realAreaHeight = dbQuestionCardLine.areaHeight;

                        // Same sorted insert, keyed on begLineNO.
                        if (dbQuestionPaperAnswerCard.questionAnserLineList.size() == 0) {
                            dbQuestionPaperAnswerCard.questionAnserLineList.add(dbQuestionAnswerLine);
                        } else if (dbQuestionPaperAnswerCard.questionAnserLineList.get(dbQuestionPaperAnswerCard.questionAnserLineList.size() - 1).begLineNO > dbQuestionAnswerLine.begLineNO) {
                            for (int k = 0; k < dbQuestionPaperAnswerCard.questionAnserLineList.size(); k++) {
                                if (dbQuestionPaperAnswerCard.questionAnserLineList.get(k).begLineNO >= dbQuestionAnswerLine.begLineNO) {
                                    dbQuestionPaperAnswerCard.questionAnserLineList.add(k, dbQuestionAnswerLine);
                                    break;
                                }
                            }
                        } else {
                            dbQuestionPaperAnswerCard.questionAnserLineList.add(dbQuestionAnswerLine);
                        }
                    }

                    for (int k = 0; k < dbQuestionCardLine.questionCardItemList.size(); k++) {
                        DbQuestionCardItem dbQuestionCardItem = dbQuestionCardLine.questionCardItemList.get(k);
                        DbQuestionAnswerItem dbQuestionAnswerItem = null;
                        for (int l = 0; l < dbQuestionAnswerLine.questionAnserItemList.size(); l++) {
                            if (dbQuestionAnswerLine.questionAnserItemList.get(l).questionCardItemID == dbQuestionCardItem.questionCardItemID) {
                                dbQuestionAnswerItem = dbQuestionAnswerLine.questionAnserItemList.get(l);
                                break;
                            }
                        }
                        // An existing item keeps isCorrect, score and its selects; only its area
                        // is overwritten from the card.
                        if (dbQuestionAnswerItem != null) {
                            dbQuestionAnswerItem.realAreaLeft = dbQuestionCardItem.areaLeft;
                            dbQuestionAnswerItem.realAreaTop = dbQuestionCardItem.areaTop;
                            dbQuestionAnswerItem.realAreaWidth = dbQuestionCardItem.areaWidth;
                            dbQuestionAnswerItem.realAreaHeight = dbQuestionCardItem.areaHeight;
                        } else {
                            dbQuestionAnswerItem = new DbInterface().new DbQuestionAnswerItem();
                            dbQuestionAnswerItem.questionCardItemID = dbQuestionCardItem.questionCardItemID;
                            dbQuestionAnswerItem.questionCardLineID = dbQuestionCardItem.questionCardLineID;
                            dbQuestionAnswerItem.questionAnswerID = 0;
                            dbQuestionAnswerItem.realAreaLeft = dbQuestionCardItem.areaLeft;
                            dbQuestionAnswerItem.realAreaTop = dbQuestionCardItem.areaTop;
                            dbQuestionAnswerItem.realAreaWidth = dbQuestionCardItem.areaWidth;
                            dbQuestionAnswerItem.realAreaHeight = dbQuestionCardItem.areaHeight;
                            dbQuestionAnswerItem.isCorrect = 0;
                            dbQuestionAnswerItem.score = 0;
                            dbQuestionAnswerItem.itemSeq = dbQuestionCardItem.itemSeq;

                            // Same sorted insert, keyed on itemSeq.
                            if (dbQuestionAnswerLine.questionAnserItemList.size() == 0) {
                                dbQuestionAnswerLine.questionAnserItemList.add(dbQuestionAnswerItem);
                            } else if (dbQuestionAnswerLine.questionAnserItemList.get(dbQuestionAnswerLine.questionAnserItemList.size() - 1).itemSeq > dbQuestionAnswerItem.itemSeq) {
                                for (int l = 0; l < dbQuestionAnswerLine.questionAnserItemList.size(); l++) {
                                    if (dbQuestionAnswerLine.questionAnserItemList.get(l).itemSeq >= dbQuestionAnswerItem.itemSeq) {
                                        dbQuestionAnswerLine.questionAnserItemList.add(l, dbQuestionAnswerItem);
                                        break;
                                    }
                                }
                            } else {
                                dbQuestionAnswerLine.questionAnserItemList.add(dbQuestionAnswerItem);
                            }
                        }

                        for (int l = 0; l < dbQuestionCardItem.questionCardSelectList.size(); l++) {
                            DbQuestionCardSelect dbQuestionCardSelect = dbQuestionCardItem.questionCardSelectList.get(l);
                            DbQuestionAnswerSelect dbQuestionAnswerSelect = null;
                            for (int m = 0; m < dbQuestionAnswerItem.questionAnserSelectList.size(); m++) {
                                if (dbQuestionAnswerItem.questionAnserSelectList.get(m).questionCardSelectID == dbQuestionCardSelect.questionCardSelectID) {
                                    dbQuestionAnswerSelect = dbQuestionAnswerItem.questionAnserSelectList.get(m);
                                    break;
                                }
                            }
                            // An existing select keeps isSelected; only its center point is
                            // refreshed.
                            if (dbQuestionAnswerSelect != null) {
                                dbQuestionAnswerSelect.realAreaCenterX = dbQuestionCardSelect.areaCenterX;
                                dbQuestionAnswerSelect.realAreaCenterY = dbQuestionCardSelect.areaCenterY;
                            } else {
                                dbQuestionAnswerSelect = new DbInterface().new DbQuestionAnswerSelect();
                                dbQuestionAnswerSelect.questionCardSelectID = dbQuestionCardSelect.questionCardSelectID;
                                dbQuestionAnswerSelect.questionCardItemID = dbQuestionCardSelect.questionCardItemID;
                                // Taken from the answer item, because the card select carries no
                                // line ID.
                                dbQuestionAnswerSelect.questionCardLineID = dbQuestionAnswerItem.questionCardLineID;
                                dbQuestionAnswerSelect.questionAnswerID = 0;
                                dbQuestionAnswerSelect.realAreaCenterX = dbQuestionCardSelect.areaCenterX;
                                dbQuestionAnswerSelect.realAreaCenterY = dbQuestionCardSelect.areaCenterY;
                                dbQuestionAnswerSelect.isSelected = 0;
                                dbQuestionAnswerSelect.selectSeq = dbQuestionCardSelect.selectSeq;

                                // Same sorted insert, keyed on selectSeq.
                                if (dbQuestionAnswerItem.questionAnserSelectList.size() == 0) {
                                    dbQuestionAnswerItem.questionAnserSelectList.add(dbQuestionAnswerSelect);
                                } else if (dbQuestionAnswerItem.questionAnserSelectList.get(dbQuestionAnswerItem.questionAnserSelectList.size() - 1).selectSeq > dbQuestionAnswerSelect.selectSeq) {
                                    for (int m = 0; m < dbQuestionAnswerItem.questionAnserSelectList.size(); m++) {
                                        if (dbQuestionAnswerItem.questionAnserSelectList.get(m).selectSeq >= dbQuestionAnswerSelect.selectSeq) {
                                            dbQuestionAnswerItem.questionAnserSelectList.add(m, dbQuestionAnswerSelect);
                                            break;
                                        }
                                    }
                                } else {
                                    dbQuestionAnswerItem.questionAnserSelectList.add(dbQuestionAnswerSelect);
                                }
                            }
                        }
                    }
                }
            }

            ret = 0;
        }

        return ret;
    }


    /**
     * Applies the outcome of uploading one page's answer data. Any state other than 2 is only
     * recorded and reported through message 411. State 2 stores questionAnswerID on the card and
     * on every answer, line, item and select below it, and queues a file upload for each
     * answerType 2 answer.
     */
    static public void setUploadQuestionPaperAnswerDataState(DbQuestionPaper dbQuestionPaper, int pageNO,
                                                             long questionAnswerID, String adjustSaveFile, int state) {
        DbQuestionPaperAnswerCard dbQuestionPaperAnswerCard = null;

        Transaction.myquestionPaperLock.writeLock().lock();
        for (int i = 0; i < dbQuestionPaper.answerCardList.size(); i++) {
            if (dbQuestionPaper.answerCardList.get(i).pageNO == pageNO) {
                dbQuestionPaperAnswerCard = dbQuestionPaper.answerCardList.get(i);
                break;
            }
        }
        // No answer card for pageNO: nothing changes and no message is sent.
        if (dbQuestionPaperAnswerCard == null) {
            Transaction.myquestionPaperLock.writeLock().unlock();
            return;
        }

        if (state != 2) {
            dbQuestionPaperAnswerCard.uploadDataState = state;
            // The lock is released before posting the message, so MyHandler.sendMessageTrans runs
            // outside it.
            Transaction.myquestionPaperLock.writeLock().unlock();

            MyHandler.sendMessageTrans(411, "对不起,上传答案失败,请重新上传答案!");
            return;
        }

        dbQuestionPaperAnswerCard.questionAnswerID = questionAnswerID;
        dbQuestionPaperAnswerCard.uploadDataState = state;
        // Card file state 1 marks files as pending until checkUploadQuestionPaperAnswerState sets
        // 2.
        dbQuestionPaperAnswerCard.uploadFileState = 1;

        for (int i = 0; i < dbQuestionPaperAnswerCard.questionAnswerList.size(); i++) {
            DbQuestionAnswer dbQuestionAnswer = dbQuestionPaperAnswerCard.questionAnswerList.get(i);

            dbQuestionAnswer.questionAnswerID = questionAnswerID;
            if (dbQuestionAnswer.answerType == 2) {    //需要上传图片
                dbQuestionAnswer.saveFile = adjustSaveFile;

                // The transfer is queued while the write lock is still held. A null result gives
                // this answer file state 3, which checkUploadQuestionPaperAnswerState treats as
                // failure.
                if (StFileTrans.addFileTrans(4, 1, dbQuestionAnswer.localFile, dbQuestionAnswer.saveFile,
                        dbQuestionAnswer.fileSize, dbQuestionAnswer, dbQuestionPaperAnswerCard, dbQuestionPaper, pageNO, null, null) != null) {
                    dbQuestionAnswer.uploadFileState = 1;
                } else {
                    System.out.println("ERROR at setCommitHomeworkSubmit: setUploadQuestionPaperAnswerDataState failure");
                    dbQuestionAnswer.uploadFileState = 3;
                }
            }
        }

        for (int i = 0; i < dbQuestionPaperAnswerCard.questionAnserLineList.size(); i++) {
            DbQuestionAnswerLine dbQuestionAnswerLine = dbQuestionPaperAnswerCard.questionAnserLineList.get(i);
            dbQuestionAnswerLine.questionAnswerID = questionAnswerID;

            for (int j = 0; j < dbQuestionAnswerLine.questionAnserItemList.size(); j++) {
                DbQuestionAnswerItem dbQuestionAnswerItem = dbQuestionAnswerLine.questionAnserItemList.get(j);
                dbQuestionAnswerItem.questionAnswerID = questionAnswerID;

                for (int k = 0; k < dbQuestionAnswerItem.questionAnserSelectList.size(); k++) {
                    DbQuestionAnswerSelect dbQuestionAnswerSelect = dbQuestionAnswerItem.questionAnserSelectList.get(k);
                    dbQuestionAnswerSelect.questionAnswerID = questionAnswerID;
                }
            }
        }
        Transaction.myquestionPaperLock.writeLock().unlock();
    }


    /**
     * Sums up a card's upload. Returns -1 when the data state or any answer's file state is 3, and
     * 1 when anything is still at 1. Otherwise it returns 0 and sets the card's uploadFileState to
     * 2. Any other value counts as finished, including the 0 left on answers whose type is not 2.
     */
    static public int checkUploadQuestionPaperAnswerState(DbQuestionPaperAnswerCard dbQuestionPaperAnswerCard) {
        int ret = -1;
        int uploadCnt = 0;
        int errorCnt = 0;

        Transaction.myquestionPaperLock.writeLock().lock();

        if (dbQuestionPaperAnswerCard.uploadDataState == 1) {
            uploadCnt = uploadCnt + 1;
        } else if (dbQuestionPaperAnswerCard.uploadDataState == 3) {
            errorCnt = errorCnt + 1;
            Transaction.myquestionPaperLock.writeLock().unlock();
            return ret;
        }

        // While the data state is 1, answer file states are not examined, so a file at 3 is not
        // reported until the data state changes.
        if (uploadCnt == 0) {
            for (int i = 0; i < dbQuestionPaperAnswerCard.questionAnswerList.size(); i++) {
                DbQuestionAnswer dbQuestionAnswer = dbQuestionPaperAnswerCard.questionAnswerList.get(i);

                // A 1 does not stop the scan; a later 3 still makes the result -1.
                if (dbQuestionAnswer.uploadFileState == 1) {
                    uploadCnt = uploadCnt + 1;
                } else if (dbQuestionAnswer.uploadFileState == 3) {
                    errorCnt = errorCnt + 1;
                    Transaction.myquestionPaperLock.writeLock().unlock();
                    return ret;
                }
            }
        }

        // errorCnt is always 0 here, because every error path has already returned.
        if ((uploadCnt == 0) && (errorCnt == 0)) {
            dbQuestionPaperAnswerCard.uploadFileState = 2;
            Transaction.myquestionPaperLock.writeLock().unlock();

            ret = 0;
        } else {
            Transaction.myquestionPaperLock.writeLock().unlock();

            ret = 1;
        }

        return ret;
    }


    /**
     * Called with the result of one answer's file transfer. State 2 with everything finished
     * builds the transaction that sets the answer state for the page. State 2 with a failure, or
     * any other state, starts a re-upload of the page. State 2 while something is still at 1 does
     * nothing.
     */
    static public void setUploadQuestionPaperAnswerFileTransState(DbQuestionPaper dbQuestionPaper, int pageNO,
                                                                  DbQuestionPaperAnswerCard dbQuestionPaperAnswerCard,
                                                                  DbQuestionAnswer dbQuestionAnswer, int state) {
        int res = -1;

        Transaction.myquestionPaperLock.writeLock().lock();

        if (dbQuestionAnswer.uploadFileState != state) {
            dbQuestionAnswer.uploadFileState = state;
        }
        // Released before checkUploadQuestionPaperAnswerState, which takes the same write lock
        // itself.
        Transaction.myquestionPaperLock.writeLock().unlock();

        if (state == 2) {
            res = checkUploadQuestionPaperAnswerState(dbQuestionPaperAnswerCard);
            if (res == 0) {
                Transaction.buildSetUploadQuestionPaperAnswerStateTransaction(dbQuestionPaper, NetInterface.userID,
                        pageNO, dbQuestionAnswer.questionAnswerID);
            } else if (res == -1) {
                Transaction.reUploadQuestionPaperAnswerTransaction(dbQuestionPaper, pageNO);
            }

        } else {
            Transaction.reUploadQuestionPaperAnswerTransaction(dbQuestionPaper, pageNO);
        }
    }

    /**
     * Linear search by homeworkID under correctHomeworkLock's write lock; returns the first match
     * or null. Only the search is locked: the list's own element is returned and used after
     * unlock.
     */
    static public DbHomework getCorrectHomework(long homeworkID) {
        DbHomework ret = null;

        Transaction.correctHomeworkLock.writeLock().lock();
        for (int i = 0; i < Transaction.correctHomeworkList.size(); i++) {
            if (Transaction.correctHomeworkList.get(i).homeworkID == homeworkID) {
                Transaction.correctHomeworkLock.writeLock().unlock();
                ret = Transaction.correctHomeworkList.get(i);
                return ret;
            }
        }
        Transaction.correctHomeworkLock.writeLock().unlock();

        return null;
    }

    /**
     * Same search as getCorrectHomework but takes no lock, so the list is read unguarded unless
     * the caller holds correctHomeworkLock.
     */
    static public DbHomework getCorrectHomeworkWithoutLock(long homeworkID) {
        DbHomework ret = null;

        for (int i = 0; i < Transaction.correctHomeworkList.size(); i++) {
            if (Transaction.correctHomeworkList.get(i).homeworkID == homeworkID) {
                ret = Transaction.correctHomeworkList.get(i);
                return ret;
            }
        }

        return null;
    }


}
