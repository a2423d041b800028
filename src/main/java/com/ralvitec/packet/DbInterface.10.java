package com.ralvitec.packet;

import java.util.ArrayList;

public class DbInterface {

    /**
     * One option of an answer item. Only options with isSelected 1 are tallied, and selectSeq
     * picks the tally, so 1 to 7 map to the a to g counters of the matching item total.
     */
    public class DbQuestionAnswerSelect {

        public long questionCardSelectID = 0;
        public long questionCardItemID = 0;
        public long questionCardLineID = 0;
        public long questionAnswerID = 0;
        public int realAreaCenterX = 0;
        public int realAreaCenterY = 0;
        public int isSelected = 0;
        //序列
        public int selectSeq = 0;
    }

    /**
     * A line of answer items on a card. itemType 1 allows up to seven tallied options and itemType
     * 2 only two, and the line's itemType decides this for every item in it.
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

        /**
         * Walked by the counting methods, where every entry counts toward a submit's item total.
         */
        public ArrayList<DbQuestionAnswerItem> questionAnserItemList = new ArrayList();
    }

    public class DbHomeworkAnswerCard {

        public long homeworkID = 0;
        public long userID = 0;
        public long questionAnswerID = 0;
        public int pageNO = 0;

        public int correctState = 0;
        public int hasQuestionAnswer = 0;
        public int uploadDataState = 0;
        public int uploadFileState = 0;

        public ArrayList<DbQuestionAnswer> questionAnswerList = new ArrayList();
        public ArrayList<DbQuestionAnswerLine> questionAnserLineList = new ArrayList();
    }

    /**
     * One student's submission. state 2 means every expected item has a mark, and the counting
     * methods set it back to 1 when that stops being true.
     */
    public class DbHomeworkSubmit {

        public long homeworkID = 0;
        public long userID = 0;
        public String userName = "";
        public String studentID = "";
        public float score = 0.0f;
        public int state = 0;
        public String submitTime = "";

        public int getAnswerCardState = 0;
        public int setSubmitScoreState = 0;
        public int isHasCorrected = 0;

        public int alreadySubmitItems = 0;
        public int alreadyCorrectItems = 0;

        public ArrayList<DbHomeworkAnswerCard> answerCardList = new ArrayList();
    }

    /**
     * One question item of a homework, keyed in hashQuestionItem by its sequence number. The
     * student counters are filled by the counting methods below.
     */
    public class DbQuestionItem {

        //主键ID
        public long questionItemID = 0;
        public long questionID = 0;
        public long rootQuestionID = 0;

        //标准
        public int itemType = 0;
        public int itemSeq = 0;
        public float fullScore = 0.0f;
        public String standardAnswer = "";
        public int hasStandAnswer;
        public int selectAnswer[] = new int[26];

        public int shouldSubmitstudents = 0;
        public int alreadySubmitStudents = 0;
        public int alreadyCorrectedStudents = 0;

        public int pageNO = 0;
    }

    /**
     * Counts submitted and marked items per submit and per question item, and moves each submit in
     * or out of state 2. Runs only once both card and item data are loaded (state 2) and
     * caculateQuestionItemFlags is still 0.
     */
    public static void caculateCorrectQuestionItemStudents(DbHomework homework) {

        int i, j, ii, jj;
        int submitCorrectFlags;
        int submitItems;

        float submitScore;

        ArrayList<DbHomeworkSubmit> submitList = new ArrayList();

        Transaction.correctHomeworkLock.writeLock().lock();

        DbHomeworkSubmit submit;

        // A breakable block, so every early exit still reaches the unlock below.
        do {

            if (homework.getAnswerCardState != 2
                    || homework.getQuestionItemState != 2) {
                break;
            }

            if (homework.caculateQuestionItemFlags != 0) {
                break;
            }

            // Per-item counters are only added to here and never reset, so the flag set at the end
            // keeps a second call from counting twice unless the flag is cleared elsewhere.
            DbQuestionItem item;
            for (i = 0; i < homework.questionItemList.size(); i++) {
                item = homework.questionItemList.get(i);
                item.shouldSubmitstudents = homework.shouldSubmitstudents;
            }

            for (i = 0; i < homework.homeworkSubmitList.size(); i++) {

                submit = homework.homeworkSubmitList.get(i);
                submit.alreadySubmitItems = 0;
                submit.alreadyCorrectItems = 0;

                DbHomeworkAnswerCard answerCard;
                DbQuestionAnswerLine answerLine;
                DbQuestionAnswerItem answerItem;

                submitCorrectFlags = 1;
                submitItems = 0;
                submitScore = 0.0f;

                for (j = 0; j < submit.answerCardList.size(); j++) {
                    answerCard = submit.answerCardList.get(j);
                    for (ii = 0; ii < answerCard.questionAnserLineList.size(); ii++) {
                        answerLine = answerCard.questionAnserLineList.get(ii);
                        for (jj = 0; jj < answerLine.questionAnserItemList.size(); jj++) {
                            answerItem = answerLine.questionAnserItemList.get(jj);
                            submitItems++;

                            // isCorrect 0 means submitted but not yet marked. Such an item keeps
                            // the whole submit out of state 2.
                            if (answerItem.isCorrect == 0) {
                                submit.alreadySubmitItems++;
                                item = homework.hashQuestionItem.get(answerItem.itemSeq);
                                if (item != null) {
                                    item.alreadySubmitStudents++;
                                }

                                submitCorrectFlags = 0;
                            } else {
                                submitScore += answerItem.score;
                                submit.alreadySubmitItems++;
                                submit.alreadyCorrectItems++;
                                item = homework.hashQuestionItem.get(answerItem.itemSeq);
                                if (item != null) {
                                    item.alreadySubmitStudents++;
                                    item.alreadyCorrectedStudents++;
                                }

                            }
                        }
                    }
                }

                // A submit becomes state 2 only when no item is unmarked and the item count equals
                // maxQuestionItem. For example, with maxQuestionItem 5, five marked items give
                // state 2, while four marked items drop a state-2 submit back to 1.
                if (submitCorrectFlags == 1 && submitItems == homework.maxQuestionItem) {
                    // A submit is queued when its state changes, or when only its score changes.
                    // The score is compared exactly as a float.
                    if (submit.state != 2) {
                        submit.state = 2;
                        if (submit.score != submitScore) {
                            submit.score = submitScore;

                        }
                        submitList.add(submit);
                    } else {
                        if (submit.score != submitScore) {
                            submit.score = submitScore;
                            submitList.add(submit);
                        }

                    }
                } else {
                    // A submit with no answer items is left untouched, so it is never queued.
                    if (submitItems > 0) {
                        if (submit.state == 2) {
                            submit.state = 1;
                            if (submit.score != submitScore) {
                                submit.score = submitScore;

                            }
                            submitList.add(submit);
                        } else {
                            if (submit.score != submitScore) {
                                submit.score = submitScore;
                                submitList.add(submit);
                            }

                        }
                    }
                }

            }
            homework.caculateQuestionItemFlags = 1;
        } while (false);

        // The transaction is built after the unlock, so the lock is not held while it runs.
        Transaction.correctHomeworkLock.writeLock().unlock();

        if (submitList.size() > 0) {
            Transaction.buildSetHomeworkSubmitCorrectStateTransaction(submitList);
            submitList.clear();
        }

        return;
    }

    /**
     * Recounts only the marked side after marking changes. It has no load or flag guard, so it
     * runs every call, and the submitted counts from the method above are kept as they are.
     */
    public static void caculateCorrectQuestionItemStudentsWithCorrected(DbHomework homework) {

        int i, j, ii, jj;
        int submitCorrectFlags;
        int submitItems;
        DbQuestionItem item;
        DbHomeworkSubmit submit;

        float submitScore;

        ArrayList<DbHomeworkSubmit> submitList = new ArrayList();

        Transaction.correctHomeworkLock.writeLock().lock();

        do {

            // Resetting first lets this method be called repeatedly without double counting.
            for (i = 0; i < homework.questionItemList.size(); i++) {
                item = homework.questionItemList.get(i);
                item.alreadyCorrectedStudents = 0;
            }

            for (i = 0; i < homework.homeworkSubmitList.size(); i++) {

                submit = homework.homeworkSubmitList.get(i);
                submit.alreadyCorrectItems = 0;

                DbHomeworkAnswerCard answerCard;
                DbQuestionAnswerLine answerLine;
                DbQuestionAnswerItem answerItem;

                submitCorrectFlags = 1;
                submitItems = 0;
                submitScore = 0.0f;

                for (j = 0; j < submit.answerCardList.size(); j++) {
                    answerCard = submit.answerCardList.get(j);
                    for (ii = 0; ii < answerCard.questionAnserLineList.size(); ii++) {
                        answerLine = answerCard.questionAnserLineList.get(ii);
                        for (jj = 0; jj < answerLine.questionAnserItemList.size(); jj++) {
                            answerItem = answerLine.questionAnserItemList.get(jj);
                            submitItems++;

                            if (answerItem.isCorrect == 0) {
                                submitCorrectFlags = 0;
                            } else {
                                submitScore += answerItem.score;
                                submit.alreadyCorrectItems++;
                                item = homework.hashQuestionItem.get(answerItem.itemSeq);
                                if (item != null) {
                                    item.alreadyCorrectedStudents++;
                                }

                            }
                        }
                    }
                }

                if (submitCorrectFlags == 1 && submitItems == homework.maxQuestionItem) {
                    if (submit.state != 2) {
                        submit.state = 2;
                        if (submit.score != submitScore) {
                            submit.score = submitScore;
                        }
                        submitList.add(submit);
                    } else {
                        if (submit.score != submitScore) {
                            submit.score = submitScore;
                            submitList.add(submit);
                        }

                    }
                } else {
                    if (submitItems > 0) {
                        if (submit.state == 2) {
                            submit.state = 1;
                            if (submit.score != submitScore) {
                                submit.score = submitScore;
                            }
                            submitList.add(submit);
                        } else {
                            if (submit.score != submitScore) {
                                submit.score = submitScore;
                                submitList.add(submit);
                            }
                        }
                    }
                }

            }
        } while (false);

        Transaction.correctHomeworkLock.writeLock().unlock();

        if (submitList.size() > 0) {
            Transaction.buildSetHomeworkSubmitCorrectStateTransaction(submitList);
            submitList.clear();
        }

        return;
    }

    /**
     * Rebuilds per-item and whole-class statistics. It takes no lock itself. It runs once, while
     * isParseItemTotal is 0 and items, cards and submits are all loaded.
     */
    public static int parseQuestionItemClassTotalWithoutLock(DbHomework homework) {

        int tmpalreadyCorrectedStudents;
        int alreadyCorrectedStudents;
        int fullScoreStudents;
        int zeroScoreStudents;

        float countScore;
        float maxScore;
        float minScore;

        int i, j, k, l, m;

        DbHomeworkSubmit submit;
        DbHomeworkAnswerCard answerCard;
        DbQuestionAnswerLine answerLine;
        DbQuestionAnswerItem answerItem;
        DbQuestionAnswerSelect answerAnswerSelect;

        DbHomeworkItemClassTotal total;

        do {

            if (homework.isParseItemTotal != 0) {
                break;
            }

            if (homework.getQuestionItemState != 2) {
                break;
            }

            if (homework.getAnswerCardState != 2) {
                break;
            }

            if (homework.getSubmitState != 2) {
                break;
            }

            // The list is indexed by itemSeq minus 1, so it must hold exactly maxQuestionItem
            // entries. hashQuestionItem must hold every key from 1 to maxQuestionItem.
            if (homework.itemClassTotalList.size() != homework.maxQuestionItem) {
                homework.itemClassTotalList.clear();

                if (homework.maxQuestionItem > 0) {

                    for (i = 0; i < homework.maxQuestionItem; i++) {

                        // The totals are an inner class, so an outer instance is needed to create
                        // one.
                        total = new DbInterface().new DbHomeworkItemClassTotal();
                        DbQuestionItem item = homework.hashQuestionItem.get(i + 1);

                        total.homeworkID = homework.homeworkID;
                        total.classID = homework.classID;

                        total.questionItemID = item.questionItemID;
                        total.questionID = item.questionID;
                        total.itemType = item.itemType;
                        total.itemSeq = item.itemSeq;
                        total.fullScore = item.fullScore;

                        total.maxScore = 0;
                        // -1 marks "no score seen yet", and the first score seen replaces it.
                        total.minScore = -1;
                        total.averageScore = 0;
                        total.countScore = 0;

                        total.correctUsers = 0;
                        total.errorUsers = (byte) 0;
                        total.halfUsers = (byte) 0;
                        total.scoreRate = 0.0f;
                        total.lossRate = 0.0f;

                        total.fullScoreStudents = 0;
                        total.zeroScoreStudents = 0;
                        total.fullScoreRate = 0.0f;
                        total.zeroScoreRate = 0.0f;

                        total.aStudents = 0;
                        total.bStudents = 0;
                        total.cStudents = 0;
                        total.dStudents = 0;
                        total.eStudents = 0;
                        total.fStudents = 0;
                        total.gStudents = 0;

                        homework.itemClassTotalList.add(total);
                    }
                }

            } else {

                for (i = 0; i < homework.maxQuestionItem; i++) {

                    total = homework.itemClassTotalList.get(i);

                    total.maxScore = 0;
                    total.minScore = -1;
                    total.averageScore = 0;
                    total.countScore = 0;

                    total.correctUsers = 0;
                    total.errorUsers = 0;
                    total.halfUsers = 0;
                    total.scoreRate = 0.0f;
                    total.lossRate = 0.0f;

                    total.fullScoreStudents = 0;
                    total.zeroScoreStudents = 0;
                    total.fullScoreRate = 0.0f;
                    total.zeroScoreRate = 0.0f;

                    total.aStudents = 0;
                    total.bStudents = 0;
                    total.cStudents = 0;
                    total.dStudents = 0;
                    total.eStudents = 0;
                    total.fStudents = 0;
                    total.gStudents = 0;

                }
            }

            alreadyCorrectedStudents = 0;
            tmpalreadyCorrectedStudents = 0;

            fullScoreStudents = 0;
            zeroScoreStudents = 0;

            countScore = 0.0f;
            maxScore = 0;
            minScore = -1;
            for (i = 0; i < homework.homeworkSubmitList.size(); i++) {

                submit = homework.homeworkSubmitList.get(i);
                // Whole-class counts use two rules. alreadyCorrectedStudents counts state-2
                // submits and is compared with shouldSubmitstudents. Averages and rates use only
                // submits with isHasCorrected 1.
                if (submit.state == 2) {//已经批改啦
                    alreadyCorrectedStudents++;
                }

                if (submit.isHasCorrected == (byte) 1) {

                    tmpalreadyCorrectedStudents++;

                    if (submit.score == homework.fullScore) {
                        fullScoreStudents++;
                    }

                    if (submit.score == 0) {
                        zeroScoreStudents++;
                    }

                    countScore = countScore + submit.score;

                    if (maxScore == 0 || maxScore < submit.score) {
                        maxScore = submit.score;
                    }

                    if (minScore == -1 || minScore > submit.score) {
                        minScore = submit.score;
                    }
                }
            }

            homework.fullScoreStudents = fullScoreStudents;
            homework.zeroScoreStudents = zeroScoreStudents;
            homework.alreadyCorrectedStudents = alreadyCorrectedStudents;

            // Example with four marked students scoring 10, 8, 0 and 6 out of fullScore 10. The
            // total is 24, so the average is 6, scoreRate is 60 and lossRate is 40. One full and
            // one zero score give a fullScoreRate of 25 and a zeroScoreRate of 25.
            if (tmpalreadyCorrectedStudents > 0) {
                homework.maxScore = maxScore;
                homework.minScore = minScore;
                homework.averageScore = countScore / tmpalreadyCorrectedStudents;
                homework.scoreRate = 100 * countScore / (tmpalreadyCorrectedStudents * homework.fullScore);
                homework.lossRate = 100 - homework.scoreRate;

                homework.fullScoreRate = (float) (homework.fullScoreStudents * 100) / tmpalreadyCorrectedStudents;
                homework.zeroScoreRate = (float) (homework.zeroScoreStudents * 100) / tmpalreadyCorrectedStudents;
            }

            for (i = 0; i < homework.homeworkSubmitList.size(); i++) {

                submit = homework.homeworkSubmitList.get(i);

                for (j = 0; j < submit.answerCardList.size(); j++) {

                    answerCard = submit.answerCardList.get(j);
                    for (k = 0; k < answerCard.questionAnserLineList.size(); k++) {

                        answerLine = answerCard.questionAnserLineList.get(k);
                        for (l = 0; l < answerLine.questionAnserItemList.size(); l++) {

                            answerItem = answerLine.questionAnserItemList.get(l);

                            total = homework.itemClassTotalList.get(answerItem.itemSeq - 1);

                            // Only marked items count here: 1 is correct, 2 is wrong and 3 is
                            // half. Unmarked items (0) add nothing to any statistic.
                            if (answerItem.isCorrect == 1
                                    || answerItem.isCorrect == 2
                                    || answerItem.isCorrect == 3) {

                                if (answerLine.itemType == 1) {

                                    for (m = 0; m < answerItem.questionAnserSelectList.size(); m++) {

                                        answerAnswerSelect = answerItem.questionAnserSelectList.get(m);
                                        // maxItemSelects only grows and is not reset here. It
                                        // still grows for options beyond 7, which get no tally.
                                        if (answerAnswerSelect.selectSeq > homework.maxItemSelects) {
                                            homework.maxItemSelects = answerAnswerSelect.selectSeq;
                                        }

                                        if (answerAnswerSelect.isSelected == 1) {
                                            if (answerAnswerSelect.selectSeq == 1) {
                                                total.aStudents++;
                                            } else if (answerAnswerSelect.selectSeq == 2) {
                                                total.bStudents++;
                                            } else if (answerAnswerSelect.selectSeq == 3) {
                                                total.cStudents++;
                                            } else if (answerAnswerSelect.selectSeq == 4) {
                                                total.dStudents++;
                                            } else if (answerAnswerSelect.selectSeq == 5) {
                                                total.eStudents++;
                                            } else if (answerAnswerSelect.selectSeq == 6) {
                                                total.fStudents++;
                                            } else if (answerAnswerSelect.selectSeq == 7) {
                                                total.gStudents++;
                                            }
                                        }
                                    }
                                } else if (answerLine.itemType == 2) {
                                    for (m = 0; m < answerItem.questionAnserSelectList.size(); m++) {

                                        answerAnswerSelect = answerItem.questionAnserSelectList.get(m);
                                        if (answerAnswerSelect.isSelected == 1) {
                                            if (answerAnswerSelect.selectSeq == 1) {
                                                total.aStudents++;
                                            } else if (answerAnswerSelect.selectSeq == 2) {
                                                total.bStudents++;
                                            }

                                        }
                                    }
                                }

                                // The per-item maximum starts at 0, so a plain greater-than test
                                // is enough.
                                total.countScore += answerItem.score;

                                if (total.maxScore < answerItem.score) {
                                    total.maxScore = answerItem.score;
                                }

                                if (total.minScore == -1 || total.minScore > answerItem.score) {
                                    total.minScore = answerItem.score;
                                }

                                if (answerItem.isCorrect == 1) {
                                    total.correctUsers++;
                                } else if (answerItem.isCorrect == 2) {
                                    total.errorUsers++;
                                } else if (answerItem.isCorrect == 3) {
                                    total.halfUsers++;
                                }

                                // This is an else-if, so when fullScore is 0 a zero score counts
                                // as full, not zero.
                                if (answerItem.score == total.fullScore) {
                                    total.fullScoreStudents++;
                                } else if (answerItem.score == 0) {
                                    total.zeroScoreStudents++;
                                }
                            }
                        }
                    }
                }
            }

            for (i = 0; i < homework.itemClassTotalList.size(); i++) {

                total = homework.itemClassTotalList.get(i);
                // No marked answers for this item. Rates stay 0 and the -1 sentinel becomes 0, so
                // it never leaves this method.
                if (total.correctUsers <= 0 && total.errorUsers <= 0 && total.halfUsers <= 0) {

                    total.averageScore = 0;
                    total.scoreRate = 0;
                    total.lossRate = 0;
                    total.fullScoreRate = 0;
                    total.zeroScoreRate = 0;
                    total.minScore = 0;

                    continue;
                }

                // Rates divide by the number of marked answers. Example: scores 2, 1 and 0 with
                // fullScore 2 give an average of 1, a scoreRate of 50, a lossRate of 50 and a
                // fullScoreRate and zeroScoreRate of about 33.3 each.
                total.averageScore = total.countScore / (total.correctUsers + total.errorUsers + total.halfUsers);
                total.scoreRate = total.countScore * 100 / ((total.correctUsers + total.errorUsers + total.halfUsers) * total.fullScore);
                total.lossRate = 100 - total.scoreRate;

                total.fullScoreRate = (float) (total.fullScoreStudents * 100) / (total.correctUsers + total.errorUsers + total.halfUsers);
                total.zeroScoreRate = (float) (total.zeroScoreStudents * 100) / (total.correctUsers + total.errorUsers + total.halfUsers);

            }

            // Set before the transactions are built, so later calls skip the rebuild until the
            // flag is cleared.
            homework.isParseItemTotal = 1;

            if (alreadyCorrectedStudents == homework.shouldSubmitstudents) {
                // The correct-state transaction is sent only on a change. The item totals are sent
                // on every run that reaches this point.
                if (homework.correctState != 2) {
                    homework.correctState = 2;
                    Transaction.buildSetHomeworkCorrectStateTransaction(homework);
                }
            }

            Transaction.buildSetHomeworkItemClassTotalTransaction(homework);

        } while (false);

        return 0;
    }

};
