package com.ralvitec.packet;

import com.ralvitec.common.CommFuncs;
import com.ralvitec.common.MyHandler;

import java.util.ArrayList;

/**
 * A pending request to the main server: its ID plus one context object. The static methods build
 * requests and handle the matching replies.
 */
public class Transaction {
    public int transactionID = 0;
    /**
     * Reply handlers cast this to DbInterface.DbHomework, so requests whose replies are handled
     * that way must store a homework here.
     */
    public Object param1 = null;

  // get assignment homework
    public static int buildGetAssignmentHomeworkTransaction(long teacherID, long courseID, long classID, int begRecord, int endRecord) {
        // Alert the transID.
        int transactionID = getTransactionID();
        int transactionType = 1;
        String command = "GETASSIGNMENTHOMEWORKLIST";
        // For the guest account no request is queued, yet a transaction ID has already been taken
        // and 0 is still returned, so the caller cannot tell the two cases apart.
        if (!NetInterface.userAccount.equals("guest")) {
            //Make body.
            String body = "<AssignmentHomework>" + "<teacherID>" + teacherID + "</teacherID>" +
                    "<courseID>" + courseID + "</courseID>" + "<classID>" +
                    classID + "</classID>" + "<begRecord>" + begRecord +
                    "</begRecord>" + "<endRecord>" + endRecord + "</endRecord>" + "</AssignmentHomework>";
            //make final sendpacket.
            StringBuilder builder = new StringBuilder(1024);
            builder.append("GET MainServer HTTP/1.1\r\n");
            builder.append("ClientType: " + NetInterface.clientType + "\r\n");
            builder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
            builder.append("Command: " + command + "\r\n");
            builder.append("Trans: " + transactionID + "\r\n");
            builder.append("ContentType: HTML\r\n");
            // ContentLength is the byte count from getBytes() in the default charset, not the
            // character count. Example: body
            // "<HomeworkSubmit><homeworkID>7</homeworkID></HomeworkSubmit>" is 16+12+1+13+17 = 59
            // bytes.
            builder.append("ContentLength: " + body.getBytes().length + "\r\n");
            // An empty CRLF line ends the header block; the body follows directly.
            builder.append("\r\n");
            builder.append(body);
            addTransaction(transactionID, transactionType, command, builder.toString());
        }
        return (0);
    }

    /**
     * Parses an ASSIGNMENTHOMEWORK reply and stores each complete line through addCorrectHomework.
     * The first invalid line or failed store stops all three loops, but lines already stored stay
     * stored.
     */
    public static void processGetAssignmentHomeworkTransaction(NetPacket packet) {
        MyXml.MyXmlElement root;
        MyXml.MyXmlElement rootChild;
        MyXml.MyXmlElement element;
        ArrayList<MyXml.MyXmlElement> rootList = new ArrayList<MyXml.MyXmlElement>();
        int ret;
        int i, j, k;
        byte[] msg;
        int errorState = 0;
        // The buffer is sized to the body alone, so the parser sees no header bytes.
        msg = new byte[packet.body.len];
        CommFuncs.memcpy(packet.msg, msg, packet.body.offset, packet.body.len);
        ret = MyXml.parseMyXml(msg, rootList);
        if (ret == 0) {
            // errorState in every loop condition makes the first failure end parsing at all
            // levels.
            for (i = 0; i < rootList.size() && errorState==0; i++) {
                root = rootList.get(i);
                // Roots with another name or with no children are skipped.
                if (root.name.str.equals("ASSIGNMENTHOMEWORK") && root.childList != null) {
                    for (j = 0; j < root.childList.size() && errorState==0; j++) {
                        rootChild = root.childList.get(j);
                        if (rootChild.name.str.equals("line") && rootChild.childList != null) {
                            long homeworkID = 0;
                            String homeworkName = "";
                            long questionCardID = 0;
                            long questionPaperID = 0;
                            String questionPaperName = "";
                            long courseID = 0;
                            String courseName = "";
                            long classID = 0;
                            String className = "";
                            long teacherID = 0;
                            String teacherName = "";
                            String assignmentTime = "";
                            float fullScore = 0;
                            int pages = 0;
                            int correctState = 0;
                            String remark = "";
                            int shouldSubmitstudents = 0;
                            int alreadySubmitStudents = 0;
                            int alreadyCorrectedStudents = 0;
                            int validFlag = 0;

                            for (k = 0; k < rootChild.childList.size() && errorState==0; k++) {
                                element = rootChild.childList.get(k);
                                // A repeated tag overwrites the earlier value; unknown tags are
                                // ignored. Long.parseLong and the other parse calls throw
                                // NumberFormatException on non-numeric text, and nothing here
                                // catches it.
                                if (element.name.str.equals("homeworkID")) {
                                    homeworkID = Long.parseLong(element.value.str);
                                    validFlag |= 0x00000001;
                                } else if (element.name.str.equals("homeworkName")) {
                                    homeworkName = element.value.str;
                                    validFlag |= 0x00000002;
                                } else if (element.name.str.equals("questionCardID")) {
                                    questionCardID = Long.parseLong(element.value.str);
                                    validFlag |= 0x00000004;
                                } else if (element.name.str.equals("questionPaperID")) {
                                    questionPaperID = Long.parseLong(element.value.str);
                                    validFlag |= 0x00000008;
                                } else if (element.name.str.equals("questionPaperName")) {
                                    questionPaperName = element.value.str;
                                    validFlag |= 0x00000010;
                                } else if (element.name.str.equals("courseID")) {
                                    courseID = Long.parseLong(element.value.str);
                                    validFlag |= 0x00000020;
                                } else if (element.name.str.equals("courseName")) {
                                    courseName = element.value.str;
                                    validFlag |= 0x00000040;
                                } else if (element.name.str.equals("classID")) {
                                    classID = Long.parseLong(element.value.str);
                                    validFlag |= 0x00000080;
                                } else if (element.name.str.equals("className")) {
                                    className = element.value.str;
                                    validFlag |= 0x00000100;
                                } else if (element.name.str.equals("teacherID")) {
                                    teacherID = Long.parseLong(element.value.str);
                                    validFlag |= 0x00000200;
                                } else if (element.name.str.equals("teacherName")) {
                                    teacherName = element.value.str;
                                    validFlag |= 0x00000400;
                                } else if (element.name.str.equals("assignmentTime")) {
                                    assignmentTime = element.value.str;
                                    validFlag |= 0x00000800;
                                } else if (element.name.str.equals("fullScore")) {
                                    fullScore = Float.parseFloat(element.value.str);
                                    validFlag |= 0x00001000;
                                } else if (element.name.str.equals("pages")) {
                                    pages = Integer.parseInt(element.value.str);
                                    validFlag |= 0x00002000;
                                } else if (element.name.str.equals("correctState")) {
                                    correctState = Integer.parseInt(element.value.str);
                                    validFlag |= 0x00004000;
                                } else if (element.name.str.equals("remark")) {
                                    remark = element.value.str;
                                    validFlag |= 0x00008000;
                                } else if (element.name.str.equals("shouldSubmitstudents")) {
                                    shouldSubmitstudents = Integer.parseInt(element.value.str);
                                    validFlag |= 0x00010000;
                                } else if (element.name.str.equals("alreadySubmitStudents")) {
                                    alreadySubmitStudents = Integer.parseInt(element.value.str);
                                    validFlag |= 0x00020000;
                                } else if (element.name.str.equals("alreadyCorrectedStudents")) {
                                    alreadyCorrectedStudents = Integer.parseInt(element.value.str);
                                    validFlag |= 0x00040000;
                                }
                            }

                            // All 19 field bits must be set, i.e. validFlag == 0x7FFFF; a line
                            // missing any field, even an empty remark, counts as invalid and stops
                            // the whole reply.
                            if ((validFlag & 0x00000001) != 0 && (validFlag & 0x00000002) != 0 && (validFlag & 0x00000004) != 0 && (validFlag & 0x00000008) != 0
                                    && (validFlag & 0x00000010) != 0 && (validFlag & 0x00000020) != 0 && (validFlag & 0x00000040) != 0 && (validFlag & 0x00000080) != 0
                                    && (validFlag & 0x00000100) != 0 && (validFlag & 0x00000200) != 0 && (validFlag & 0x00000400) != 0 && (validFlag & 0x00000800) != 0
                                    && (validFlag & 0x00001000) != 0 && (validFlag & 0x00002000) != 0 && (validFlag & 0x00004000) != 0 && (validFlag & 0x00008000) != 0
                                    && (validFlag & 0x00010000) != 0 && (validFlag & 0x00020000) != 0 && (validFlag & 0x00040000) != 0) {
                                // A null result means the row was not stored.
                                if (DbInterface.addCorrectHomework(homeworkID, homeworkName, questionCardID,
                                        questionPaperID, questionPaperName, courseID, courseName, classID, className,
                                        teacherID, teacherName, assignmentTime, fullScore, pages, correctState, remark,
                                        shouldSubmitstudents, alreadySubmitStudents, alreadyCorrectedStudents) == null) {
                                    errorState = 1;
                                }
                            } else {
                                System.out.println("ERROR at processGetAssignmentHomeworkListTransaction invalid packet");
                                errorState = 1;
                            }
                        }
                    }
                }
            }
        }
        // Print runs before free because it walks the parsed tree that freeMyXml releases.
        MyXml.printfMyXml(msg, rootList);
        MyXml.freeMyXml(rootList);
        // The reply is matched to the pending request by the transID it carries; when nothing
        // matches, no message is sent.
        Transaction trans = Transaction.getTransaction(((NetPacket.PacketTrans)(packet.transHdr.additional)).transID);
        if(trans!=null) {
            // Message 102 is sent whether or not the rows parsed, and the transaction is not
            // removed here.
            MyHandler.sendMessageTrans(102, trans);
        }
    }

    /**
     * Asks for the info of several question cards in one request.
     */
    public static int buildGetCorrectHomeworkQuestionCardInfoTransaction(DbInterface.DbHomework homework, ArrayList<Long> questionCardIDList) {
        // Alert the transID.
        int transactionID = getTransactionID();
        int transactionType = 1;
        String command = "GETHOMEWORKQUESTIONCARDINFO";
        if (!NetInterface.userAccount.equals("guest")) {
            //Make body.
            StringBuilder sbBody = new StringBuilder(1024);
            sbBody.append("<HomeworkQuestionCard>");
            // The count goes ahead of the IDs. Example: IDs [5, 9] give
            // <questionCardIDLen>2</questionCardIDLen> followed by two questionCardID elements; an
            // empty list sends a count of 0 and no IDs.
            sbBody.append("<questionCardIDLen>" + questionCardIDList.size() + "</questionCardIDLen>");
            for(int i=0;i<questionCardIDList.size();i++){
                sbBody.append("<questionCardID>" + String.valueOf(questionCardIDList.get(i)) +"</questionCardID>");
            }
            sbBody.append("</HomeworkQuestionCard>");
            String body = sbBody.toString();
            //make final sendpacket.
            StringBuilder builder = new StringBuilder(1024);
            builder.append("GET MainServer HTTP/1.1\r\n");
            builder.append("ClientType: " + NetInterface.clientType + "\r\n");
            builder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
            builder.append("Command: " + command + "\r\n");
            builder.append("Trans: " + transactionID + "\r\n");
            builder.append("ContentType: HTML\r\n");
            builder.append("ContentLength: " + body.getBytes().length + "\r\n");
            builder.append("\r\n");
            builder.append(body);
            // The ID list, the 3 and the homework travel with the transaction for the reply
            // handler.
            addTransactionWithParam(transactionID, transactionType, command, builder.toString(), questionCardIDList, 3, homework, null);
        }
        return (0);
    }

    /**
     * Requests the item rows of one question paper for the given card; the homework goes with the
     * transaction so that the reply can update it.
     */
    public static int buildGetQuestionPaperItemTransaction(DbInterface.DbHomework homework, long questionPaperID, long questionCardID) {
        // Alert the transID.
        int transactionID = getTransactionID();
        int transactionType = 1;
        String command = "GETQUESTIONPAPERITEM";
        if (!NetInterface.userAccount.equals("guest")) {
            //Make body.
            String body = "<QuestionItem>" + "<questionPaperID>" + questionPaperID + "</questionPaperID>" +
                    "<questionCardID>" + questionCardID + "</questionCardID>" + "</QuestionItem>";
            //make final sendpacket.
            StringBuilder builder = new StringBuilder(1024);
            builder.append("GET MainServer HTTP/1.1\r\n");
            builder.append("ClientType: " + NetInterface.clientType + "\r\n");
            builder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
            builder.append("Command: " + command + "\r\n");
            builder.append("Trans: " + transactionID + "\r\n");
            builder.append("ContentType: HTML\r\n");
            builder.append("ContentLength: " + body.getBytes().length + "\r\n");
            builder.append("\r\n");
            builder.append(body);
            addTransactionWithParam(transactionID, transactionType, command, builder.toString(), homework, null, null, null);
        }
        return (0);
    }

    /**
     * Handles the GETQUESTIONPAPERITEM reply and sets getQuestionItemState on the homework to 2 or
     * 3.
     */
    public static void processGetQuestionPaperItemTransaction(NetPacket packet) {
        MyXml.MyXmlElement root;
        MyXml.MyXmlElement rootChild;
        MyXml.MyXmlElement element;
        ArrayList<MyXml.MyXmlElement> rootList = new ArrayList<MyXml.MyXmlElement>();
        ArrayList<DbInterface.DbQuestionItem> questionItemList = new ArrayList<DbInterface.DbQuestionItem>();
        long questionCardID = 0;
        int res;
        int i, j, k;
        byte[] msg;
        int errorState = 0;
        // A non-200 result code skips parsing: the homework is marked failed and the transaction
        // removed, with no download-state check and no message.
        if(!packet.resCode.str.equals("200")){
            Transaction trans = Transaction.getTransaction(((NetPacket.PacketTrans)(packet.transHdr.additional)).transID);
            if(trans!=null){
                DbInterface.DbHomework homework = (DbInterface.DbHomework)trans.param1;
                homework.getQuestionItemState = 3;
                Transaction.delTransaction(trans.transactionID);
            }
        }
        else {
            msg = new byte[packet.body.len];
            CommFuncs.memcpy(packet.msg, msg, packet.body.offset, packet.body.len);
            res = MyXml.parseMyXml(msg, rootList);
            if (res == 0) {
                for (i = 0; i < rootList.size() && errorState == 0; i++) {
                    root = rootList.get(i);
                    if (root.name.str.equals("QUESTIONPAPERITEM") && root.childList != null) {
                        for (j = 0; j < root.childList.size() && errorState == 0; j++) {
                            rootChild = root.childList.get(j);
                            // questionCardID is a sibling of the line elements and is read only
                            // after the loop, so its position does not matter; the last one wins,
                            // and 0 is used if it is absent.
                            if(rootChild.name.str.equals("questionCardID")){
                                questionCardID =  Long.parseLong(rootChild.value.str);
                            }
                            else if (rootChild.name.str.equals("line") && rootChild.childList != null) {
                                long questionItemID = 0;
                                long questionID = 0;
                                long rootQuestionID = 0;
                                int itemType = 0;
                                int itemSeq = 0;
                                float fullScore = 0;
                                String standardAnswer = null;
                                int validFlag = 0;
                                for (k = 0; k < rootChild.childList.size() && errorState == 0; k++) {
                                    element = rootChild.childList.get(k);
                                    if (element.name.str.equals("questionItemID")) {
                                        questionItemID = Long.parseLong(element.value.str);
                                        validFlag |= 0x00000001;
                                    } else if (element.name.str.equals("questionID")) {
                                        questionID = Long.parseLong(element.value.str);
                                        validFlag |= 0x00000002;
                                    } else if (element.name.str.equals("rootQuestionID")) {
                                        rootQuestionID = Long.parseLong(element.value.str);
                                        validFlag |= 0x00000004;
                                    } else if (element.name.str.equals("itemType")) {
                                        itemType = Integer.parseInt(element.value.str);
                                        validFlag |= 0x00000008;
                                    } else if (element.name.str.equals("itemSeq")) {
                                        itemSeq = Integer.parseInt(element.value.str);
                                        validFlag |= 0x00000010;
                                    } else if (element.name.str.equals("fullScore")) {
                                        fullScore = Float.parseFloat(element.value.str);
                                        validFlag |= 0x00000020;
                                    } else if (element.name.str.equals("standAnswer")) {
                                        // An empty answer leaves standardAnswer null rather than
                                        // an empty string.
                                        if(element.value.len>0)
                                            standardAnswer = element.value.str;
                                        validFlag |= 0x00000040;
                                    }
                                }

                                // All seven bits must be set (validFlag == 0x7F); standAnswer
                                // counts as present even when empty.
                                if ((validFlag & 0x00000001) != 0 && (validFlag & 0x00000002) != 0 && (validFlag & 0x00000004) != 0 && (validFlag & 0x00000008) != 0
                                        && (validFlag & 0x00000010) != 0 && (validFlag & 0x00000020) != 0 && (validFlag & 0x00000040) != 0) {
                                    // A null result means the item could not be added to the local
                                    // list.
                                    if (DbInterface.addDbQuestionPaperItem(questionItemList, questionItemID, questionID, rootQuestionID, itemType, itemSeq, fullScore, standardAnswer) == null) {
                                        errorState = 1;
                                    }
                                } else {
                                    System.out.println("ERROR at processGetQuestionPaperItemTransaction invalid packet");
                                    errorState = 1;
                                }
                            }
                        }
                    }
                }
            }
            MyXml.printfMyXml(msg, rootList);
            MyXml.freeMyXml(rootList);
            // If no transaction matches, the parsed items are discarded.
            Transaction trans = Transaction.getTransaction(((NetPacket.PacketTrans)(packet.transHdr.additional)).transID);
            if(trans!=null) {
                DbInterface.DbHomework dbHomework = (DbInterface.DbHomework)trans.param1;
                // 2: download finished, 3: download failed.
                if (errorState == 0) {
                    // Items are collected in a local list and linked to the homework only after
                    // the whole reply parsed cleanly, so a partial list is never related.
                    res = DbInterface.relationHomeworkQuestionPaperItem(questionItemList, questionCardID, dbHomework);
                    if ((res == 0)) {
                        dbHomework.getQuestionItemState = 2;
                    } else {
                        dbHomework.getQuestionItemState = 3;
                    }
                }
                else{
                    dbHomework.getQuestionItemState = 3;
                }
                // The transaction is removed before the download-state check. The state above is
                // written first, since the check takes the same homework.
                Transaction.delTransaction(trans.transactionID);

                res = DbInterface.checkCorrectHomeworkAllInfoDownloadState(dbHomework);
                // Only results 1 and 2 lead to getCorrectHomeworkInfo; any other value sends
                // message 501.
                if (res != 1 && res != 2) {
                    MyHandler.sendMessage(501);
                }
                else{

                    DbInterface.getCorrectHomeworkInfo(dbHomework);
                }
            }
        }
    }

    /**
     * Requests the submit list for one homework; the homework goes with the transaction.
     */
    public static int buildGetAssignmentHomeworkSubmitTransaction(DbInterface.DbHomework homework, long homeworkID) {
        // Alert the transID.
        int transactionID = getTransactionID();
        int transactionType = 1;
        String command = "GETASSIGNMENTHOMEWORKSUBMIT";
        if (!NetInterface.userAccount.equals("guest")) {
            //Make body.
            String body = "<HomeworkSubmit>" + "<homeworkID>" + homeworkID + "</homeworkID>" + "</HomeworkSubmit>";
            //make final sendpacket.
            StringBuilder builder = new StringBuilder(1024);
            builder.append("GET MainServer HTTP/1.1\r\n");
            builder.append("ClientType: " + NetInterface.clientType + "\r\n");
            builder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
            builder.append("Command: " + command + "\r\n");
            builder.append("Trans: " + transactionID + "\r\n");
            builder.append("ContentType: HTML\r\n");
            builder.append("ContentLength: " + body.getBytes().length + "\r\n");
            builder.append("\r\n");
            builder.append(body);
            addTransactionWithParam(transactionID, transactionType, command, builder.toString(), homework, null, null, null);
        }
        return (0);
    }

    /**
     * Handles the GETASSIGNMENTHOMEWORKSUBMIT reply and sets getSubmitState on the homework to 2
     * or 3.
     */
    public static void processGetAssignmentHomeworkSubmitTransaction(NetPacket packet) {
        MyXml.MyXmlElement root;
        MyXml.MyXmlElement rootChild;
        MyXml.MyXmlElement element;
        ArrayList<MyXml.MyXmlElement> rootList = new ArrayList<MyXml.MyXmlElement>();
        Transaction trans;
        DbInterface.DbHomework dbHomework = null;
        int res;
        int i, j, k;
        byte[] msg;
        int errorState = 0;
        // A non-200 result code only marks the homework failed and removes the transaction.
        if(!packet.resCode.str.equals("200")){
            trans = Transaction.getTransaction(((NetPacket.PacketTrans)(packet.transHdr.additional)).transID);
            if(trans!=null){
                DbInterface.DbHomework homework = (DbInterface.DbHomework)trans.param1;
                homework.getSubmitState = 3;
                Transaction.delTransaction(trans.transactionID);
            }
        }
        else {
            // The homework is fetched before parsing because each submit row is attached to it as
            // soon as it is read; if no transaction matches, dbHomework stays null and is passed
            // as null.
            trans = Transaction.getTransaction(((NetPacket.PacketTrans) (packet.transHdr.additional)).transID);
            if (trans != null) {
                DbInterface.DbHomework homework = (DbInterface.DbHomework) trans.param1;
                dbHomework = homework;
            }
            msg = new byte[packet.body.len];
            CommFuncs.memcpy(packet.msg, msg, packet.body.offset, packet.body.len);
            res = MyXml.parseMyXml(msg, rootList);
            if (res == 0) {
                for (i = 0; i < rootList.size() && errorState == 0; i++) {
                    root = rootList.get(i);
                    if (root.name.str.equals("ASSIGNMENTHOMEWORKSUBMIT") && root.childList != null) {
                        for (j = 0; j < root.childList.size() && errorState == 0; j++) {
                            rootChild = root.childList.get(j);
                            if (rootChild.name.str.equals("line") && rootChild.childList != null) {
                                long homeworkID = 0;
                                long userID = 0;
                                String userName = null;
                                String studentID = null;
                                float score = 0;
                                int state = 0;
                                String submitTime = null;

                                int validFlag = 0;
                                for (k = 0; k < rootChild.childList.size() && errorState == 0; k++) {
                                    element = rootChild.childList.get(k);
                                    if (element.name.str.equals("homeworkID")) {
                                        homeworkID = Long.parseLong(element.value.str);
                                        validFlag |= 0x00000001;
                                    } else if (element.name.str.equals("userID")) {
                                        userID = Long.parseLong(element.value.str);
                                        validFlag |= 0x00000002;
                                    } else if (element.name.str.equals("userName")) {
                                        // Empty userName, studentID or submitTime stay null but
                                        // still set their bit.
                                        if (element.value.len > 0)
                                            userName = element.value.str;
                                        validFlag |= 0x00000004;

                                    } else if (element.name.str.equals("studentID")) {
                                        if (element.value.len > 0)
                                            studentID = element.value.str;
                                        validFlag |= 0x00000008;

                                    } else if (element.name.str.equals("score")) {
                                        score = Float.parseFloat(element.value.str);
                                        validFlag |= 0x00000010;
                                    } else if (element.name.str.equals("state")) {
                                        state = Integer.parseInt(element.value.str);
                                        validFlag |= 0x00000020;
                                    } else if (element.name.str.equals("submitTime")) {
                                        if (element.value.len > 0)
                                            submitTime = element.value.str;
                                        validFlag |= 0x00000040;
                                    }
                                }

                                // All seven bits must be set (validFlag == 0x7F); the three text
                                // fields count as present even when empty.
                                if ((validFlag & 0x00000001) != 0 && (validFlag & 0x00000002) != 0 && (validFlag & 0x00000004) != 0
                                        && (validFlag & 0x00000008) != 0 && (validFlag & 0x00000010) != 0 && (validFlag & 0x00000020) != 0
                                        && (validFlag & 0x00000040) != 0) {
                                    // Rows are stored one by one, so rows accepted before a later
                                    // failure stay attached to the homework.
                                    if (DbInterface.addDbHomeworkSubmitWithDbHomeworkPtr(dbHomework, homeworkID, userID, userName, studentID, score, state, submitTime) == null) {
                                        errorState = 1;
                                    }
                                } else {
                                    System.out.println("ERROR at processGetAssignmentHomeworkSubmitTransaction invalid packet");
                                    errorState = 1;
                                }
                            }
                        }
                    }
                }
            }
            MyXml.printfMyXml(msg, rootList);
            MyXml.freeMyXml(rootList);
            if (trans != null) {
                DbInterface.DbHomework homework = (DbInterface.DbHomework) trans.param1;
                // 2: download finished, 3: download failed.
                if (errorState == 0) {
                    homework.getSubmitState = 2;
                    // Submits are related to answer cards only after a clean parse.
                    DbInterface.relationDbHomeworkSubmitQuestionAnswerCard(homework);

                    res = DbInterface.checkCorrectHomeworkAllInfoDownloadState(homework);
                    // As for question items, only results 1 and 2 lead to getCorrectHomeworkInfo;
                    // otherwise message 501 is sent.
                    if (res != 1 && res != 2) {
                        MyHandler.sendMessage(501);
                    }
                    else{
                        DbInterface.getCorrectHomeworkInfo(homework);
                    }

                }
                else{
                    // On failure getCorrectHomeworkInfo is called directly, without the
                    // download-state check.
                    homework.getSubmitState = 3;
                    DbInterface.getCorrectHomeworkInfo(homework);
                }

                // Here the transaction is removed only after the homework has been updated.
                Transaction.delTransaction(trans.transactionID);
            }
        }
    }


}
