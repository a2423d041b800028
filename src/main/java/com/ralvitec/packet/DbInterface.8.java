package com.ralvitec.packet;

import android.graphics.Bitmap;
import java.util.ArrayList;
import java.util.Hashtable;

public class DbInterface {

    public class DbQuestionCard {
        public long questionCardID = 0;                                                             //试卷ID
        public int cardType = 0;                                                                    //答题卡类型
        public long questionPaperID = 0;                                                            //试卷ID
        public String questionPaperName = "";                                                       //试卷名称
        public int pages = 0;                                                                       //试卷的总页数
        public String saveFile = "";                                                                //试卷的存储文件
        public long fileSize = 0;                                                                   //试卷文件的大小
        public String checkSum = "";                                                                //试卷文件的校验值
        public ArrayList<DbQuestionCardPage> questionCardPageList = new ArrayList<>();
    }

    //DbQuestionItem表示试卷的一个答题项(如一个选择题)
    public class DbQuestionItem {
        public long questionItemID = 0;                                                             //答题项ID
        public long questionID = 0;                                                                 //题目ID
        public long rootQuestionID = 0;                                                             //根题目ID
        public int itemType = 0;                                                                    //题目的类型 1:选择题 2:判断题
        public int itemSeq = 0;                                                                     //题目在本试卷中题目序号
        public float fullScore = 0;                                                                 //当前题目的满分
        public String standardAnswer = "";                                                          //当前题目的标准答案
        public int hasStandAnswer;
        /**
         * Slot selSeq-1 holds the standard answer for option selSeq. For judge items only slot 0
         * is used.
         */
        public int[] selectAnswer = new int[26];
        public int shouldSubmitstudents = 0;                                                        //应该提交的学生数
        public int alreadySubmitStudents = 0;                                                       //已经提交的学生数
        public int alreadyCorrectedStudents = 0;                                                    //已经批改的学生数
        public int pageNO = 0;
    }

    public class DbHomeworkSubmit {
        public long homeworkID = 0;                                                                 //作业ID
        public long userID = 0;								                                        //学生ID
        public String userName = "";                                                                //学生姓名
        public String studentID = "";				                                                //学生学号
        public float score = 0;							                                            //学生得分
        public int state = 0;								                                        //作业提交的状态
		public String submitTime = "";						                                        //作业提交时间
		public int getAnswerCardState = 0;                                                          //作业答案卡的获取状态
        public int setSubmitScoreState = 0;                                                         //给当前提交作业设置得分的状态
        public int isHasCorrected = 0;                                                              //当前学生作业是否已经批改
        public int alreadySubmitItems = 0;                                                          //已经提交的答题项数
        public int alreadyCorrectItems = 0;                                                         //已经批改的答题项数

        public ArrayList<DbHomeworkAnswerCard> answerCardList = new ArrayList();
    }

    public class DbHomeworkAnswerCard {
        public long homeworkID = 0;								                                    //作业ID
        public long userID = 0;								                                        //学生ID
        public long questionAnswerID = 0;                                                           //作业答案ID
        public int pageNO = 0;								                                        //作业答案所在的试卷页码
        public int correctState = 0;                                                                //批改的状态
        public int hasQuestionAnswer = 0;                                                           //答案数据的类型 1:F 2:R 4:M
        public int uploadDataState = 0;                                                             //本页数据上传状态
        public int uploadFileState = 0;                                                             //本页文件上传状态

        public ArrayList<DbQuestionAnswer> questionAnswerList = new ArrayList<>();
        public ArrayList<DbQuestionAnswerLine> questionAnserLineList = new ArrayList<>();
    }

    public class DbQuestionAnswer {
        public long questionAnswerID = 0;                                                           //作业答案ID
        public long questionCardID = 0;                                                             //试卷ID
        public int pageNO = 0;								                                        //作业答案所在的试卷页码
        public long answerUserID = 0;								                                //作业答案所属的学生ID
        public long userID = 0;								                                        //答案数据来源用户ID
        public String userName = "";								                                //答案数据来源用户名称(如学生的姓名)
        public int answerType = 0;							                                        //用户答案的类型 1:用户的原始手写笔迹 2:用户的局部重写笔迹 3:老师的批改笔迹
		public String answerTime = "";								                                //当前用户的答案产生时间
		public String saveFile = "";								                                //作业答案的保存文件名
        public String localFile = "";								                                //作业答案的本地文件名
        public long fileSize = 0;                                                                   //当前答案的大小
        public String checkSum = "";                                                                //当前答案的校验值
        public int downloadFileState = 0;                                                           //当前答案文件的下载状态
        public int uploadFileState = 0;                                                             //答案本页上传文件的状态
        public int transactionState = 0;                                                            //答案本页上传事务状态
        public int setQuestionAnswerState = 0;                                                      //设置作业答案状态
        public int isLoadBmp = 0;                                                                   //本页答案是否已经产生笔迹图片
        public Bitmap bmp = null;                                                                   //当前笔迹本地缓存
    }

    public class DbQuestionAnswerLine {
        public long questionCardLineID = 0;								                            //作业答案行ID
        public long questionCardID = 0;                                                             //作业答案第X页的试卷ID(当前页的试卷ID)
        public long questionAnswerID = 0;                                                           //作业答案第X页的作业答案ID(当前页的作业答案ID)
        public int itemType = 0;                                                                    //答题项的类型 1:选择题 2:判断题
        public int pageNO = 0;							        					                    //作业答案第X页的试卷页码(当前页的试卷页码)
		public int begLineNO = 0;						        				                        //作业答案第X页的答题区域的开始行
		public int endLineNO = 0;							        			                        //作业答案第X页的答题区域的结束行
        public int realAreaLeft = 0;						        				                    //作业答案第X页的答题区域的Left坐标
        public int realAreaTop = 0;							        				                    //作业答案第X页的答题区域的Top坐标
        public int realAreaWidth = 0;						        				                    //作业答案第X页的答题区域的Width
        public int realAreaHeight = 0;						        				                    //作业答案第X页的答题区域的Height

        public ArrayList<DbQuestionAnswerItem> questionAnserItemList = new ArrayList<>();
    }

    public class DbQuestionAnswerSelect {
        public long questionCardSelectID = 0;                                                       //作业答案第X页的作业答案选择分支ID
        public long questionCardItemID = 0;                                                         //作业答案第X页的作业答案答题项ID
        public long questionCardLineID = 0;                                                         //作业答案第X页的作业答案行ID(当前行的ID)
        public long questionAnswerID = 0;                                                           //作业答案第X页的作业答案ID(当前作业答案ID)
        public int realAreaCenterX = 0;						        			                    //作业答案第X页的选择分支区域的中心点X坐标
        public int realAreaCenterY = 0;						        			                    //作业答案第X页的选择分支区域的中心点Y坐标
        public int isSelected = 0;							        			                    //作业答案第X页的选择分支区域是否被选择
        public int selectSeq = 0;                                                                   //作业答案第X页的选择分支序号(等于答案的序号)
    }

    /*********************************************************
     * 新增或更新一个待批改作业
     * 新作业按布置时间从新到旧插入列表
     *********************************************************/
    public static DbHomework addCorrectHomework(long homeworkID, String homeworkName, long questionCardID,
                                                long questionPaperID, String questionPaperName, long courseID, String courseName,
                                                long classID, String className, long teacherID, String teacherName, String assignmentTime, float fullScore,
                                                int pages, int correctState, String remark, int shouldSubmitstudents, int alreadySubmitStudents, int alreadyCorrectedStudents) {
        DbHomework homeworkCorrect = null;
        Transaction.correctHomeworkLock.writeLock().lock();
        // The caller of this lookup already holds the write lock, so finding and inserting happen
        // as one step and two threads cannot add the same homeworkID twice.
        homeworkCorrect = getCorrectHomeworkWithoutLock(homeworkID);
        if (homeworkCorrect == null) {
            // The nested classes are not static, so each instance needs an outer DbInterface. A
            // throwaway outer object supplies it.
            homeworkCorrect = new DbInterface().new DbHomework();
            homeworkCorrect.homeworkID = homeworkID;
            homeworkCorrect.homeworkName = homeworkName;
            homeworkCorrect.questionCardID = questionCardID;
            homeworkCorrect.questionPaperID = questionPaperID;
            homeworkCorrect.questionPaperName = questionPaperName;
            homeworkCorrect.courseID = courseID;
            homeworkCorrect.courseName = courseName;
            homeworkCorrect.classID = classID;
            homeworkCorrect.className = className;
            homeworkCorrect.teacherID = teacherID;
            homeworkCorrect.teacherName = teacherName;
            homeworkCorrect.assignmentTime = assignmentTime;
            homeworkCorrect.fullScore = fullScore;
            homeworkCorrect.pages = pages;
            homeworkCorrect.correctState = correctState;
            homeworkCorrect.remark = remark;
            homeworkCorrect.shouldSubmitstudents = shouldSubmitstudents;
            homeworkCorrect.alreadySubmitStudents = alreadySubmitStudents;
            homeworkCorrect.alreadyCorrectedStudents = alreadyCorrectedStudents;
            if (Transaction.correctHomeworkList.size() == 0) {
                Transaction.correctHomeworkList.add(homeworkCorrect);
            } else {
                // The list runs from newest to oldest by assignmentTime, compared as plain
                // strings, so times must sort as text in time order. If the new time is not older
                // than the last entry, the scan always finds a slot. The new homework goes in
                // front of any with an equal time. Otherwise it is older than everything and is
                // appended.
                if (Transaction.correctHomeworkList.get(Transaction.correctHomeworkList.size() - 1).assignmentTime.compareTo(assignmentTime) <= 0) {
                    for (int i = 0; i < Transaction.correctHomeworkList.size(); i++) {
                        if (Transaction.correctHomeworkList.get(i).assignmentTime.compareTo(assignmentTime) <= 0) {
                            Transaction.correctHomeworkList.add(i, homeworkCorrect);
                            break;
                        }
                    }
                } else {
                    Transaction.correctHomeworkList.add(homeworkCorrect);
                }
            }
        } else {
            // An update overwrites every field but keeps the list position, even when
            // assignmentTime changes.
            homeworkCorrect.homeworkName = homeworkName;
            homeworkCorrect.questionCardID = questionCardID;
            homeworkCorrect.questionPaperID = questionPaperID;
            homeworkCorrect.questionPaperName = questionPaperName;
            homeworkCorrect.courseID = courseID;
            homeworkCorrect.courseName = courseName;
            homeworkCorrect.classID = classID;
            homeworkCorrect.className = className;
            homeworkCorrect.teacherID = teacherID;
            homeworkCorrect.teacherName = teacherName;
            homeworkCorrect.assignmentTime = assignmentTime;
            homeworkCorrect.fullScore = fullScore;
            homeworkCorrect.pages = pages;
            homeworkCorrect.correctState = correctState;
            homeworkCorrect.remark = remark;
            homeworkCorrect.shouldSubmitstudents = shouldSubmitstudents;
            homeworkCorrect.alreadySubmitStudents = alreadySubmitStudents;
            homeworkCorrect.alreadyCorrectedStudents = alreadyCorrectedStudents;
        }
        Transaction.correctHomeworkLock.writeLock().unlock();
        return homeworkCorrect;
    }

    /**
     * Marks every homework whose questionCardID appears in the list with state 3, getting the
     * paper failed.
     */
    public static void setGetCorrectHomeworkQuestionCardingError(ArrayList<Long> questionCardIDList) {
        Transaction.correctHomeworkLock.writeLock().lock();
        for (int i=0; i<Transaction.correctHomeworkList.size(); i++) {
            DbHomework homeworkCorrect = Transaction.correctHomeworkList.get(i);
            for (int j=0; j<questionCardIDList.size(); j++) {
                // The list holds Long values; comparing with a primitive long unboxes them, so
                // this compares numbers, not object identity.
                if (questionCardIDList.get(j) == homeworkCorrect.questionCardID)
                    homeworkCorrect.getQuestionCardState = 3;    //获取试卷错误
            }
        }
        Transaction.correctHomeworkLock.writeLock().unlock();
    }

    /**
     * Gives each homework that uses a fetched question card that card and sets state 2, paper
     * fetched. Homeworks sharing a card ID share the same card object. If two cards carry the same
     * ID, the later one wins.
     */
    public static void relationQuestionCardCorrectHomework(ArrayList<DbQuestionCard> questionCardList) {
        Transaction.correctHomeworkLock.writeLock().lock();
        for (int j=0; j<questionCardList.size(); j++) {
            DbQuestionCard questionCard = questionCardList.get(j);
            for (int i=0; i<Transaction.correctHomeworkList.size(); i++) {
                DbHomework homeworkCorrect = Transaction.correctHomeworkList.get(i);
                if (homeworkCorrect.questionCardID == questionCard.questionCardID) {
                    homeworkCorrect.questionCard = questionCard;
                    homeworkCorrect.getQuestionCardState = 2;    //已经获取试卷
                }
            }
        }
        Transaction.correctHomeworkLock.writeLock().unlock();
    }

    public static DbQuestionItem addDbQuestionPaperItem(ArrayList<DbQuestionItem> questionItemList, long questionItemID, long questionID,
                                                        long rootQuestionID, int itemType, int itemSeq, float fullScore, String standardAnswer) {
        // Builds one answer item and files it into questionItemList by itemSeq. The list is not
        // locked here, so the caller controls access to it.
        DbQuestionItem questionItem = new DbInterface().new DbQuestionItem();
        questionItem.questionItemID = questionItemID;
        questionItem.questionID = questionID;
        questionItem.rootQuestionID = rootQuestionID;
        questionItem.itemType = itemType;
        questionItem.itemSeq = itemSeq;
        questionItem.fullScore = fullScore;
        questionItem.standardAnswer = standardAnswer;
        if (itemType == 1) {
            boolean hasStdAnswer = false;
            if (standardAnswer != null && standardAnswer.length() > 0) {
                String[] sel = standardAnswer.split(",");
                for (int i=0; i<sel.length; i++) {
                    int selSeq = Integer.parseInt(sel[i]);
                    // Each option number must lie in 1..26, or the array index throws. "1,3" sets
                    // selectAnswer[0] and selectAnswer[2] to 1. A part that is not a number, as in
                    // "1,,3", makes parseInt throw.
                    questionItem.selectAnswer[selSeq-1] = 1;
                    hasStdAnswer = true;
                }
            }
            // hasStandAnswer is 1 only if at least one option number was read.
            if (hasStdAnswer)
                questionItem.hasStandAnswer = 1;
            else
                questionItem.hasStandAnswer = 0;
        } else if (itemType == 2) {
            if (standardAnswer != null && standardAnswer.length() > 0) {
                // For judge items, slot 0 holds 1 for "1" and 2 for "0", so 0 still means no
                // answer. Any other text leaves the item without a standard answer.
                if (standardAnswer.equals("1")) {
                    questionItem.selectAnswer[0] = 1;
                    questionItem.hasStandAnswer = 1;
                } else if (standardAnswer.equals("0")) {
                    questionItem.selectAnswer[0] = 2;
                    questionItem.hasStandAnswer = 1;
                } else
                    questionItem.hasStandAnswer = 0;
            } else
                questionItem.hasStandAnswer = 0;
        }
        // Inserting at the right place keeps the list sorted without sorting it again.
        if (questionItemList.size() == 0)
            questionItemList.add(questionItem);
        else {
            // questionItemList stays in ascending itemSeq order. An item whose itemSeq equals the
            // first entry's goes to the front; one equal to the last entry's goes at the end.
            if (questionItemList.get(0).itemSeq >= questionItem.itemSeq) {
                questionItemList.add(0, questionItem);
            } else if (questionItemList.get(questionItemList.size()-1).itemSeq <= questionItem.itemSeq) {
                questionItemList.add(questionItem);
            } else {
                for (int i=0; i<questionItemList.size(); i++) {
                    if (questionItemList.get(i).itemSeq >= questionItem.itemSeq) {
                        questionItemList.add(i, questionItem);
                        break;
                    }
                }
            }
        }
        return questionItem;
    }

    /**
     * Replaces a homework's answer items under the write lock, so readers never see the list and
     * the itemSeq table out of step. It always returns 0.
     */
    public static int relationHomeworkQuestionPaperItem(ArrayList<DbQuestionItem> questionItemList, long questionCardID, DbHomework homeworkCorrect) {
        Transaction.correctHomeworkLock.writeLock().lock();

        // The old list is emptied in place, so anyone still holding it sees it empty. If the
        // homework's own current list were passed in, this would empty the new list too.
        if (homeworkCorrect.questionItemList != null)
            homeworkCorrect.questionItemList.clear();
        homeworkCorrect.questionItemList = questionItemList;
        homeworkCorrect.hashQuestionItem.clear();
        for (int i=0; i<questionItemList.size(); i++) {
            DbQuestionItem questionItem = questionItemList.get(i);
            // Keyed by itemSeq; an item with a repeated itemSeq replaces the earlier one in the
            // table but stays in the list.
            homeworkCorrect.hashQuestionItem.put(questionItem.itemSeq, questionItem);
        }
        // This is the number of items in the list, not the largest itemSeq.
        homeworkCorrect.maxQuestionItem = questionItemList.size();

        Transaction.correctHomeworkLock.writeLock().unlock();
        return 0;
    }

    /**
     * Reads the submission table without taking the lock. The caller must hold the
     * correct-homework lock.
     */
    public static DbHomeworkSubmit getDbHomeworkSubmitWithoutLock(DbHomework homeworkCorrect, long userID) {
        DbHomeworkSubmit homeworkSubmit = homeworkCorrect.hashHomeworkSubmit.get(userID);
        return homeworkSubmit;
    }

    /**
     * Adds or updates one student's submission for a homework, keyed by userID, under the write
     * lock.
     */
    public static DbHomeworkSubmit addDbHomeworkSubmitWithDbHomeworkPtr(DbHomework homeworkCorrect, long homeworkID, long userID, String userName,
                                                                        String studentID, float score, int state, String submitTime) {
        DbHomeworkSubmit homeworkSubmit = null;
        Transaction.correctHomeworkLock.writeLock().lock();
        // An existing submission is updated in place and keeps its list position, even if
        // studentID changes. homeworkID and userID stay as first set.
        homeworkSubmit = getDbHomeworkSubmitWithoutLock(homeworkCorrect, userID);
        if (homeworkSubmit != null) {
            homeworkSubmit.userName = userName;
            homeworkSubmit.studentID = studentID;
            homeworkSubmit.score = score;
            homeworkSubmit.state = state;
            homeworkSubmit.submitTime = submitTime;
        } else {
            homeworkSubmit = new DbInterface().new DbHomeworkSubmit();
            homeworkSubmit.homeworkID = homeworkID;
            homeworkSubmit.userID = userID;
            homeworkSubmit.userName = userName;
            homeworkSubmit.studentID = studentID;
            homeworkSubmit.score = score;
            homeworkSubmit.state = state;
            homeworkSubmit.submitTime = submitTime;
            // Submissions are found by userID through the table, while the list serves ordered
            // display. Both must receive every new entry.
            homeworkCorrect.hashHomeworkSubmit.put(homeworkSubmit.userID, homeworkSubmit);
            if (homeworkCorrect.homeworkSubmitList.size() == 0) {
                homeworkCorrect.homeworkSubmitList.add(homeworkSubmit);
            } else {
                // homeworkSubmitList is kept in ascending studentID order, compared as strings. A
                // new submission goes before the first entry whose studentID is equal or greater,
                // or at the end if none is greater.
                if (studentID.compareTo(homeworkCorrect.homeworkSubmitList.get(homeworkCorrect.homeworkSubmitList.size()-1).studentID) >= 0) {
                    homeworkCorrect.homeworkSubmitList.add(homeworkSubmit);
                } else {
                    for (int i=0; i<homeworkCorrect.homeworkSubmitList.size(); i++) {
                        if (studentID.compareTo(homeworkCorrect.homeworkSubmitList.get(i).studentID) <= 0) {
                            homeworkCorrect.homeworkSubmitList.add(i, homeworkSubmit);
                            break;
                        }
                    }
                }
            }
        }
        Transaction.correctHomeworkLock.writeLock().unlock();
        return homeworkSubmit;
    }

    /**
     * Finds or creates the answer card page for questionAnswerID and adds one answer row to it.
     * The card list is not locked here.
     */
    public static DbHomeworkAnswerCard addCorrectDbHomeworkAnswerCard(ArrayList<DbHomeworkAnswerCard> homeworkAnswerCardList, long homeworkID, long answerUserID, long questionAnswerID, long questionCardID, int pageNO,
                                                                      long userID, String userName, int answerType, String answerTime, String saveFile, long fileSize, String checkSum) {
        DbHomeworkAnswerCard homeAnswerCard = null;
        // The answer card is matched on questionAnswerID alone. An existing card keeps its first
        // homeworkID, userID and pageNO.
        for (int i=0; i<homeworkAnswerCardList.size(); i++) {
            if (homeworkAnswerCardList.get(i).questionAnswerID == questionAnswerID) {
                homeAnswerCard = homeworkAnswerCardList.get(i);
                break;
            }
        }
        if (homeAnswerCard == null) {
            homeAnswerCard = new DbInterface().new DbHomeworkAnswerCard();
            homeAnswerCard.homeworkID = homeworkID;
            homeAnswerCard.userID = answerUserID;
            homeAnswerCard.questionAnswerID = questionAnswerID;
            homeAnswerCard.pageNO = pageNO;
            homeworkAnswerCardList.add(homeAnswerCard);
        }
        // A new answer row is added on every call, even when one with the same answerType already
        // exists, so repeating a call leaves duplicates.
        DbQuestionAnswer questionAnswer = new DbInterface().new DbQuestionAnswer();
        questionAnswer.questionAnswerID = questionAnswerID;
        questionAnswer.questionCardID = questionCardID;
        questionAnswer.pageNO = pageNO;
        questionAnswer.userID = userID;
        questionAnswer.userName = userName;
        questionAnswer.answerType = answerType;
        questionAnswer.answerTime = answerTime;
        questionAnswer.saveFile = saveFile;
        questionAnswer.fileSize = fileSize;
        questionAnswer.checkSum = checkSum;
        if (homeAnswerCard.questionAnswerList.size() == 0) {
            homeAnswerCard.questionAnswerList.add(questionAnswer);
        } else {
            // questionAnswerList stays in ascending answerType order. A type equal to the last
            // entry's goes at the end.
            if (homeAnswerCard.questionAnswerList.get(homeAnswerCard.questionAnswerList.size()-1).answerType <= answerType) {
                homeAnswerCard.questionAnswerList.add(questionAnswer);
            } else {
                for (int i=0; i<homeAnswerCard.questionAnswerList.size(); i++) {
                    if (homeAnswerCard.questionAnswerList.get(i).answerType >= answerType) {
                        homeAnswerCard.questionAnswerList.add(i, questionAnswer);
                        break;
                    }
                }
            }
        }
        // answerType 1, 2 and 3 map to bits 1, 2 and 4 of hasQuestionAnswer. A card with original
        // strokes and teacher marks has 1|4 = 5. Other types set no bit.
        if (answerType == 1) {
            homeAnswerCard.hasQuestionAnswer |= 1;
        } else if (answerType == 2) {
            homeAnswerCard.hasQuestionAnswer |= 2;
        } else if (answerType == 3) {
            // Only a card still at state 0 moves to 1 on its first teacher stroke; any later state
            // is left as it is.
            if (homeAnswerCard.correctState == 0)
                homeAnswerCard.correctState = 1;
            homeAnswerCard.hasQuestionAnswer |= 4;
        }
        return homeAnswerCard;
    }

    /**
     * Links flat rows into a tree: lines go onto their answer card, items onto their line, and
     * select branches onto their item. Rows with no matching parent are skipped. Child lists are
     * never cleared, so running this twice on the same objects adds every child twice.
     */
    public static void caculateCorrectQuestionAnswerInfo(ArrayList<DbHomeworkAnswerCard> homeworkAnswerCardList, ArrayList<DbQuestionAnswerLine> answerLineList, ArrayList<DbQuestionAnswerItem> answerItemList, ArrayList<DbQuestionAnswerSelect> answerSelectList) {
        Hashtable<Long, DbHomeworkAnswerCard> hashAnswerCard = new Hashtable();
        Hashtable<String, DbQuestionAnswerLine> hashAnswerLine = new Hashtable();
        Hashtable<String, DbQuestionAnswerItem> hashAnswerItem = new Hashtable();

        for (int i = 0; i < homeworkAnswerCardList.size(); i++) {
            DbHomeworkAnswerCard answerCard = homeworkAnswerCardList.get(i);
            hashAnswerCard.put(answerCard.questionAnswerID, answerCard);
        }
        for (int i = 0; i < answerLineList.size(); i++) {
            DbQuestionAnswerLine answerLine = answerLineList.get(i);
            hashAnswerLine.put(answerLine.questionCardLineID + "_" + answerLine.questionAnswerID, answerLine);
        }
        for (int i = 0; i < answerItemList.size(); i++) {
            DbQuestionAnswerItem answerItem = answerItemList.get(i);
            hashAnswerItem.put(answerItem.questionCardItemID + "_" + answerItem.questionAnswerID, answerItem);
        }
        for (int i = 0; i < answerLineList.size(); i++) {
            DbQuestionAnswerLine answerLine = answerLineList.get(i);
            DbHomeworkAnswerCard answerCard = hashAnswerCard.get(answerLine.questionAnswerID);
            if (answerCard == null)
                continue;
            // Lines on a card stay in ascending begLineNO order.
            if (answerCard.questionAnserLineList.size() == 0) {
                answerCard.questionAnserLineList.add(answerLine);
            } else {
                if (answerCard.questionAnserLineList.get(answerCard.questionAnserLineList.size()-1).begLineNO <= answerLine.begLineNO) {
                    answerCard.questionAnserLineList.add(answerLine);
                } else {
                    for (int j=0; j<answerCard.questionAnserLineList.size(); j++) {
                        DbQuestionAnswerLine dbAnswerLine = answerCard.questionAnserLineList.get(j);
                        if (dbAnswerLine.begLineNO >= answerLine.begLineNO) {
                            answerCard.questionAnserLineList.add(j, answerLine);
                            break;
                        }
                    }
                }
            }
        }
        for (int i = 0; i < answerItemList.size(); i++) {
            DbQuestionAnswerItem answerItem = answerItemList.get(i);
            // Items find their line by lineID and answerID together, since the same card line
            // shows up again on each student's answer.
            DbQuestionAnswerLine answerLine = hashAnswerLine.get(answerItem.questionCardLineID + "_" + answerItem.questionAnswerID);
            if (answerLine == null)
                continue;
            // Items on a line stay in ascending itemSeq order.
            if (answerLine.questionAnserItemList.size() == 0) {
                answerLine.questionAnserItemList.add(answerItem);
            } else {
                if (answerLine.questionAnserItemList.get(answerLine.questionAnserItemList.size()-1).itemSeq <= answerItem.itemSeq) {
                    answerLine.questionAnserItemList.add(answerItem);
                } else {
                    for (int j=0; j<answerLine.questionAnserItemList.size(); j++) {
                        DbQuestionAnswerItem dbAnswerItem = answerLine.questionAnserItemList.get(j);
                        if (dbAnswerItem.itemSeq >= answerItem.itemSeq) {
                            answerLine.questionAnserItemList.add(j, answerItem);
                            break;
                        }
                    }
                }
            }
        }
        for (int i = 0; i < answerSelectList.size(); i++) {
            DbQuestionAnswerSelect answerSelect = answerSelectList.get(i);
            DbQuestionAnswerItem answerItem = hashAnswerItem.get(answerSelect.questionCardItemID + "_" + answerSelect.questionAnswerID);
            if (answerItem == null)
                continue;
            // Select branches on an item stay in ascending selectSeq order, which matches the
            // option number.
            if (answerItem.questionAnserSelectList.size() == 0) {
                answerItem.questionAnserSelectList.add(answerSelect);
            } else {
                if (answerItem.questionAnserSelectList.get(answerItem.questionAnserSelectList.size()-1).selectSeq <= answerSelect.selectSeq) {
                    answerItem.questionAnserSelectList.add(answerSelect);
                } else {
                    for (int j=0; j<answerItem.questionAnserSelectList.size(); j++) {
                        DbQuestionAnswerSelect dbAnswerSelect = answerItem.questionAnserSelectList.get(j);
                        if (dbAnswerSelect.selectSeq >= answerSelect.selectSeq) {
                            answerItem.questionAnserSelectList.add(j, answerSelect);
                            break;
                        }
                    }
                }
            }
        }
    }

}
