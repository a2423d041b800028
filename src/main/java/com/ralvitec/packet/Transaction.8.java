package com.ralvitec.packet;

import com.ralvitec.common.CommFuncs;

import java.util.ArrayList;

/**
 * Record of one request sent to the server and still waiting for its reply. transactionID is the
 * number sent in the Trans header, and param1 carries the data the reply handler needs. For
 * answer-card requests, that data is the list of question paper IDs.
 */
public class Transaction {
    public int transactionID = 0;
    public Object param1 = null;

    /**
     * Queues one answer-card request covering every paper in questionPaperIDList. It sends nothing
     * when the account is "guest", and it returns 0 in every case, so the return value carries no
     * success or failure. An empty list still sends a request, with questionPaperIDLen 0 and no
     * questionPaperID tags.
     */
    public static int buildGetQuestionPaperQuestionAnswerCardTransaction(ArrayList<Long> questionPaperIDList, long userID, int pageNO) {
        int transactionID = Transaction.getTransactionID();
        int transactionType = 1;
        String command = "GETQUESTIONPAPERQUESTIONANSWERCARD";

        // guest accounts do not request answer cards
        if( !NetInterface.userAccount.equals("guest") ) {
            StringBuilder sbBody = new StringBuilder(1024);
            sbBody.append("<QuestionPaperQuestionAnswerCard>");
            // The count goes ahead of the IDs and must equal the number of questionPaperID tags
            // that follow. Two IDs give <questionPaperIDLen>2</questionPaperIDLen> followed by two
            // questionPaperID tags.
            sbBody.append("<questionPaperIDLen>" + questionPaperIDList.size() + "</questionPaperIDLen>");
            for( int i = 0; i < questionPaperIDList.size(); ++i) {
                sbBody.append("<questionPaperID>" + String.valueOf(questionPaperIDList.get(i)) + "</questionPaperID>");
            }
            sbBody.append("<userID>" + userID + "</userID>");
            sbBody.append("<pageNO>" + pageNO + "</pageNO>");
            sbBody.append("</QuestionPaperQuestionAnswerCard>");

            String body = sbBody.toString();

            StringBuilder builder = new StringBuilder(1024);

            // Header lines end in CRLF, in the same style as HTTP.
            builder.append("GET MainServer HTTP/1.1\r\n");
            builder.append("ClientType: " + NetInterface.clientType + "\r\n");
            builder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
            builder.append("Command: " + command + "\r\n");
            builder.append("Trans: " + transactionID + "\r\n");
            builder.append("ContentType: HTML\r\n");
            // This is the body length in bytes from getBytes(), which uses the platform default
            // charset, not the character count. The two are equal here only because every
            // character in the body is ASCII. A body of 40 ASCII characters gives ContentLength:
            // 40.
            builder.append("ContentLength: " + body.getBytes().length + "\r\n");
            // The empty line ends the headers. Everything after it counts toward ContentLength.
            builder.append("\r\n");
            builder.append(body);
            // The reply handler casts param1 back to ArrayList<Long> and passes it to the
            // DbInterface OK or error marker. The list passed here must therefore be the paper ID
            // list, and it must not be changed before the reply arrives.
            addTransactionWithParam(transactionID, transactionType, command, builder.toString(), questionPaperIDList, null, null, null);
        }

        return 0;
    }

    /**
     * Handles the reply to the request above. The result is all or nothing: the four lists are
     * handed to DbInterface only when the status is 200, the body parses, and every line of every
     * section is complete and accepted. Any other outcome marks the whole paper list as failed. In
     * either case the pending transaction is deleted once it has been found.
     */
    public static void processGetQuestionPaperQuestionAnswerCardTransaction(NetPacket packet) {
        ArrayList<MyXml.MyXmlElement> rootList = new ArrayList<>();
        ArrayList<DbInterface.DbQuestionPaperAnswerCard> answerCardList = new ArrayList<DbInterface.DbQuestionPaperAnswerCard>();
        ArrayList<DbInterface.DbQuestionAnswerLine> answerLineList = new ArrayList<DbInterface.DbQuestionAnswerLine>();
        ArrayList<DbInterface.DbQuestionAnswerItem> answerItemList = new ArrayList<DbInterface.DbQuestionAnswerItem>();
        ArrayList<DbInterface.DbQuestionAnswerSelect> answerSelectList = new ArrayList<DbInterface.DbQuestionAnswerSelect>();

        int isCorrect = 0;
        float score = (float) 0.0;

        int errorState = 0;

        // The status is compared as the string "200". Every other code, including other 2xx codes,
        // counts as failure.
        if (!packet.resCode.str.equals("200")) {
            // The lookup can return null if the ID is unknown or was already deleted. In that case
            // nothing is marked and the reply is dropped.
            Transaction trans = Transaction.getTransaction(((NetPacket.PacketTrans) packet.transHdr.additional).transID);
            if( trans != null ) {
                ArrayList<Long> questionPaperIDList = (ArrayList<Long>) trans.param1;
                DbInterface.setGetQuestionPaperAnswerCardError(questionPaperIDList);
                Transaction.delTransaction(trans.transactionID);
            }
            return;
        } else {
            // The parser gets its own copy of only the body bytes, starting at body.offset within
            // packet.msg.
            byte[] msg = new byte[packet.body.len];
            CommFuncs.memcpy(packet.msg, msg, packet.body.offset, packet.body.len);

            // A return of 0 means the parse succeeded. Any other value sends the method straight
            // to the error path below.
            int ret = MyXml.parseMyXml(msg, rootList);
            if( ret == 0 ) {
                // Every loop down to the field level also tests errorState, so the first rejected
                // line stops all further parsing. Records already added stay in the local lists
                // but are never used.
                for( int i = 0; i < rootList.size() && errorState == 0; ++i ) {
                    MyXml.MyXmlElement root = rootList.get(i);

                    // Only children of an ANSWERCARDBODY root are read. Other roots and unknown
                    // section names are skipped without error.
                    if( root.name.str.equals("ANSWERCARDBODY") ) {
                        if( root.childList != null ) {
                            for (int j = 0; j < root.childList.size() && errorState == 0; ++j) {
                                MyXml.MyXmlElement element = root.childList.get(j);

                                if (element.name.str.equals("ANSWERCARD")) {
                                    if (element.childList != null) {
                                        for (int k = 0; k < element.childList.size() && errorState == 0; ++k) {
                                            MyXml.MyXmlElement child = element.childList.get(k);
                                            if( child.name.str.equals("line") ) {
                                                if( child.childList != null ) {
                                                    // These are reset for each line, so a missing field
                                                    // cannot inherit the value from the previous line.
                                                    long questionPaperID = 0;
                                                    long answerUserID = 0;
                                                    long questionAnswerID = 0;
                                                    long questionCardID = 0;
                                                    int pageNO = 0;
                                                    long userID = 0;
                                                    String userName = "";
                                                    int answerType = 0;
                                                    String answerTime = "";
                                                    String saveFile = "";
                                                    long fileSize = 0;
                                                    String checkSum = "";

                                                    // one bit per field seen
                                                    int flags = 0;

                                                    for( int kk = 0; kk < child.childList.size() && errorState == 0; ++kk ) {
                                                        MyXml.MyXmlElement son = child.childList.get(kk);
                                                        if (son.name.str.equals("questionPaperID")) {
                                                            // Numeric fields use Long.parseLong or
                                                            // Integer.parseInt, which throw
                                                            // NumberFormatException on empty or non-numeric
                                                            // text. Nothing in this method catches it.
                                                            questionPaperID = Long.parseLong(son.value.str);
                                                            flags |= 1;
                                                        } else if(son.name.str.equals("answerUserID")) {
                                                            answerUserID = Long.parseLong(son.value.str);
                                                            flags |= 2;
                                                        } else if(son.name.str.equals("questionAnswerID")) {
                                                            questionAnswerID = Long.parseLong(son.value.str);
                                                            flags |= 4;
                                                        } else if(son.name.str.equals("questionCardID")) {
                                                            questionCardID = Long.parseLong(son.value.str);
                                                            flags |= 8;
                                                        } else if(son.name.str.equals("pageNO")) {
                                                            pageNO = Integer.parseInt(son.value.str);
                                                            flags |= 16;
                                                        } else if(son.name.str.equals("userID")) {
                                                            userID = Long.parseLong(son.value.str);
                                                            flags |= 32;
                                                        } else if(son.name.str.equals("userName")) {
                                                            userName = son.value.str;
                                                            flags |= 64;
                                                        } else if(son.name.str.equals("answerType")) {
                                                            answerType = Integer.parseInt(son.value.str);
                                                            flags |= 128;
                                                        } else if(son.name.str.equals("answerTime")) {
                                                            answerTime = son.value.str;
                                                            flags |= 256;
                                                        } else if(son.name.str.equals("saveFile")) {
                                                            saveFile = son.value.str;
                                                            flags |= 512;
                                                        } else if(son.name.str.equals("fileSize")) {
                                                            fileSize = Long.parseLong(son.value.str);
                                                            flags |= 1024;
                                                        } else if(son.name.str.equals("checkSum")) {
                                                            checkSum = son.value.str;
                                                            flags |= 2048;
                                                        }
                                                    }

                                                    // All twelve bits must be set. A line missing any
                                                    // field rejects the whole reply, not just that line.
                                                    if( (flags & 0x1) != 0 && (flags&0x2) != 0 && (flags&0x4) != 0 && (flags&0x8) != 0 && (flags&0x10) != 0 && (flags&0x20) != 0 && (flags&0x40) != 0 && (flags&0x80) != 0 && (flags&0x100) != 0 && (flags&0x200) != 0 && (flags&0x400) != 0 && (flags&0x800) != 0 ) {
                                                        // A null from the add call counts the same as a
                                                        // malformed line and stops parsing.
                                                        DbInterface.DbQuestionPaperAnswerCard answerCard = DbInterface.addDbQuestionPaperAnswerCard(answerCardList, questionPaperID, answerUserID, questionAnswerID, questionCardID, pageNO, userID, userName, answerType, answerTime, saveFile, fileSize, checkSum);
                                                        if( answerCard == null ){
                                                            errorState = 1;
                                                        }
                                                    } else {
                                                        System.out.println("ERROR at processGetStudentHomeworkQuestionAnswerCardTransaction invalid packet1");
                                                        errorState = 1;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                } else if (element.name.str.equals("ANSWERCARDLINE")) {
                                    if (element.childList != null) {
                                        for (int k = 0; k < element.childList.size() && errorState == 0; ++k) {
                                            MyXml.MyXmlElement child = element.childList.get(k);

                                            if( child.name.str.equals("line") ) {
                                                if( child.childList != null ) {
                                                    long questionCardLineID = 0;
                                                    long questionAnswerID = 0;
                                                    long questionCardID = 0;
                                                    int itemType = 0;
                                                    int pageNO = 0;
                                                    int begLineNO = 0;
                                                    int endLineNO = 0;
                                                    int realAreaLeft = 0;
                                                    int realAreaTop = 0;
                                                    int realAreaWidth = 0;
                                                    int realAreaHeight = 0;

                                                    // This section has eleven fields, so a complete line
                                                    // ends with flags equal to 0x7FF (2047).
                                                    int flags = 0;

                                                    for( int kk = 0; kk < child.childList.size() && errorState == 0; ++kk ) {
                                                        MyXml.MyXmlElement son = child.childList.get(kk);
                                                        if (son.name.str.equals("questionCardLineID")) {
                                                            questionCardLineID = Long.parseLong(son.value.str);
                                                            flags |= 1;
                                                        } else if(son.name.str.equals("questionAnswerID")) {
                                                            questionAnswerID = Long.parseLong(son.value.str);
                                                            flags |= 2;
                                                        } else if(son.name.str.equals("questionCardID")) {
                                                            questionCardID = Long.parseLong(son.value.str);
                                                            flags |= 4;
                                                        } else if(son.name.str.equals("itemType")) {
                                                            itemType = Integer.parseInt(son.value.str);
                                                            flags |= 8;
                                                        } else if(son.name.str.equals("pageNO")) {
                                                            pageNO = Integer.parseInt(son.value.str);
                                                            flags |= 16;
                                                        } else if(son.name.str.equals("begLineNO")) {
                                                            begLineNO = Integer.parseInt(son.value.str);
                                                            flags |= 32;
                                                        } else if(son.name.str.equals("endLineNO")) {
                                                            endLineNO = Integer.parseInt(son.value.str);
                                                            flags |= 64;
                                                        } else if(son.name.str.equals("realAreaLeft")) {
                                                            realAreaLeft = Integer.parseInt(son.value.str);
                                                            flags |= 128;
                                                        } else if(son.name.str.equals("realAreaTop")) {
                                                            realAreaTop = Integer.parseInt(son.value.str);
                                                            flags |= 256;
                                                        } else if(son.name.str.equals("realAreaWidth")) {
                                                            realAreaWidth = Integer.parseInt(son.value.str);
                                                            flags |= 512;
                                                        } else if(son.name.str.equals("realAreaHeight")) {
                                                            realAreaHeight = Integer.parseInt(son.value.str);
                                                            flags |= 1024;
                                                        }
                                                    }

                                                    // All eleven bits are required. One missing field
                                                    // fails the whole reply.
                                                    if( (flags & 0x1) != 0 && (flags&0x2) != 0 && (flags&0x4) != 0 && (flags&0x8) != 0 && (flags&0x10) != 0 && (flags&0x20) != 0 && (flags&0x40) != 0 && (flags&0x80) != 0 && (flags&0x100) != 0 && (flags&0x200) != 0 && (flags&0x400) != 0 ) {
                                                        DbInterface.DbQuestionAnswerLine answerLine = DbInterface.addDbQuestionAnswerLine(answerLineList, questionCardLineID, questionAnswerID, questionCardID, itemType, pageNO, begLineNO, endLineNO, realAreaLeft, realAreaTop, realAreaWidth, realAreaHeight);
                                                        if( answerLine == null ){
                                                            errorState = 1;
                                                        }
                                                    } else {
                                                        System.out.println("ERROR at processGetStudentHomeworkQuestionAnswerCardTransaction invalid packet2");
                                                        errorState = 1;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else if (element.name.str.equals("ANSWERCARDITEM")) {
                                    if (element.childList != null) {
                                        for (int k = 0; k < element.childList.size() && errorState == 0; ++k) {
                                            MyXml.MyXmlElement child = element.childList.get(k);
                                            if( child.name.str.equals("line") ) {
                                                if( child.childList != null ) {
                                                    long questionCardItemID = 0;
                                                    long questionCardLineID = 0;
                                                    long questionAnswerID = 0;
                                                    int realAreaLeft = 0;
                                                    int realAreaTop = 0;
                                                    int realAreaWidth = 0;
                                                    int realAreaHeight = 0;
                                                    int itemSeq = 0;

                                                    // This section has eight fields, so a complete line
                                                    // ends with flags equal to 0xFF (255).
                                                    int flags = 0;

                                                    for( int kk = 0; kk < child.childList.size() && errorState == 0; ++kk ) {
                                                        MyXml.MyXmlElement son = child.childList.get(kk);
                                                        if (son.name.str.equals("questionCardItemID")) {
                                                            questionCardItemID = Long.parseLong(son.value.str);
                                                            flags |= 1;
                                                        } else if(son.name.str.equals("questionCardLineID")) {
                                                            questionCardLineID = Long.parseLong(son.value.str);
                                                            flags |= 2;
                                                        } else if(son.name.str.equals("questionAnswerID")) {
                                                            questionAnswerID = Long.parseLong(son.value.str);
                                                            flags |= 4;
                                                        } else if(son.name.str.equals("realAreaLeft")) {
                                                            realAreaLeft = Integer.parseInt(son.value.str);
                                                            flags |= 8;
                                                        } else if(son.name.str.equals("realAreaTop")) {
                                                            realAreaTop = Integer.parseInt(son.value.str);
                                                            flags |= 16;
                                                        } else if(son.name.str.equals("realAreaWidth")) {
                                                            realAreaWidth = Integer.parseInt(son.value.str);
                                                            flags |= 32;
                                                        } else if(son.name.str.equals("realAreaHeight")) {
                                                            realAreaHeight = Integer.parseInt(son.value.str);
                                                            flags |= 64;
                                                        } else if(son.name.str.equals("itemSeq")) {
                                                            itemSeq = Integer.parseInt(son.value.str);
                                                            flags |= 128;
                                                        }
                                                    }

                                                    // All eight bits are required. One missing field
                                                    // fails the whole reply.
                                                    if( (flags & 0x1) != 0 && (flags&0x2) != 0 && (flags&0x4) != 0 && (flags&0x8) != 0 && (flags&0x10) != 0 && (flags&0x20) != 0 && (flags&0x40) != 0 && (flags&0x80) != 0 ) {
                                                        // isCorrect and score are not read from the packet,
                                                        // so every item is stored with 0 and 0.0.
                                                        DbInterface.DbQuestionAnswerItem answerItem = DbInterface.addDbQuestionAnswerItem(answerItemList, questionCardItemID, questionCardLineID, questionAnswerID, realAreaLeft, realAreaTop, realAreaWidth, realAreaHeight, isCorrect, score, itemSeq);
                                                        if( answerItem == null ){
                                                            errorState = 1;
                                                        }
                                                    } else {
                                                        System.out.println("ERROR at processGetStudentHomeworkQuestionAnswerCardTransaction invalid packet3");
                                                        errorState = 1;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else if (element.name.str.equals("ANSWERCARDSELECT")) {
                                    if (element.childList != null) {
                                        for (int k = 0; k < element.childList.size() && errorState == 0; ++k) {
                                            MyXml.MyXmlElement child = element.childList.get(k);
                                            if( child.name.str.equals("line") ) {
                                                if( child.childList != null ) {
                                                    long questionCardSelectID = 0;
                                                    long questionCardItemID = 0;
                                                    long questionCardLineID = 0;
                                                    long questionAnswerID = 0;
                                                    int realAreaCenterX = 0;
                                                    int realAreaCenterY = 0;
                                                    int isSelected = 0;
                                                    int selectSeq = 0;

                                                    // This section has eight fields, so a complete line
                                                    // ends with flags equal to 0xFF (255).
                                                    int flags = 0;

                                                    for( int kk = 0; kk < child.childList.size() && errorState == 0; ++kk ) {
                                                        MyXml.MyXmlElement son = child.childList.get(kk);
                                                        if (son.name.str.equals("questionCardSelectID")) {
                                                            questionCardSelectID = Long.parseLong(son.value.str);
                                                            flags |= 1;
                                                        } else if(son.name.str.equals("questionCardItemID")) {
                                                            questionCardItemID = Long.parseLong(son.value.str);
                                                            flags |= 2;
                                                        } else if(son.name.str.equals("questionCardLineID")) {
                                                            questionCardLineID = Long.parseLong(son.value.str);
                                                            flags |= 4;
                                                        } else if(son.name.str.equals("questionAnswerID")) {
                                                            questionAnswerID = Long.parseLong(son.value.str);
                                                            flags |= 8;
                                                        } else if(son.name.str.equals("realAreaCenterX")) {
                                                            realAreaCenterX = Integer.parseInt(son.value.str);
                                                            flags |= 16;
                                                        } else if(son.name.str.equals("realAreaCenterY")) {
                                                            realAreaCenterY = Integer.parseInt(son.value.str);
                                                            flags |= 32;
                                                        } else if(son.name.str.equals("isSelected")) {
                                                            isSelected = Integer.parseInt(son.value.str);
                                                            flags |= 64;
                                                        } else if(son.name.str.equals("selectSeq")) {
                                                            selectSeq = Integer.parseInt(son.value.str);
                                                            flags |= 128;
                                                        }
                                                    }

                                                    // All eight bits are required. One missing field
                                                    // fails the whole reply.
                                                    if( (flags & 0x1) != 0 && (flags&0x2) != 0 && (flags&0x4) != 0 && (flags&0x8) != 0 && (flags&0x10) != 0 && (flags&0x20) != 0 && (flags&0x40) != 0 && (flags&0x80) != 0 ) {
                                                        DbInterface.DbQuestionAnswerSelect answerSelect = DbInterface.addDbQuestionAnswerSelect(answerSelectList, questionCardSelectID, questionCardItemID, questionCardLineID, questionAnswerID, realAreaCenterX, realAreaCenterY, isSelected, selectSeq);
                                                        if( answerSelect == null ){
                                                            errorState = 1;
                                                        }
                                                    } else {
                                                        System.out.println("ERROR at processGetStudentHomeworkQuestionAnswerCardTransaction invalid packet4");
                                                        errorState = 1;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // The parse failed, so no section was read and the error path below runs.
                errorState = 1;
            }

            // This runs on both the success and the parse-failure paths, after every value has
            // been pulled out of the tree. Nothing below reads rootList.
            MyXml.printfMyXml(msg, rootList);
            MyXml.freeMyXml(rootList);

            // The transaction is looked up only after parsing. If it is null, the parsed lists are
            // discarded and no paper is marked either way.
            Transaction trans = Transaction.getTransaction(((NetPacket.PacketTrans) packet.transHdr.additional).transID);
            if( errorState == 0 ) {
                if( trans != null ) {
                    // This is the same paper ID list that the request stored in param1.
                    ArrayList<Long> homeowrkIDList = (ArrayList<Long>) trans.param1;
                    // This is reached only when every line of all four sections was accepted. The
                    // four lists are passed together, so a reply that fills only some sections
                    // still arrives here with the other lists empty.
                    DbInterface.caculateQuestionPaperQuestionAnswerInfo(answerCardList, answerLineList, answerItemList, answerSelectList);
                    DbInterface.relationQuestionPaperAnswerCard(answerCardList);
                    // The papers are marked OK only after the calculation and relation calls have
                    // run on the parsed lists.
                    DbInterface.setGetQuestionPaperAnswerCardOK(homeowrkIDList);
                }
            } else {
                if( trans != null ) {
                    ArrayList<Long> questionPaperIDList = (ArrayList<Long>) trans.param1;
                    // Every paper in the request is marked failed, even if the bad line belonged
                    // to only one of them.
                    DbInterface.setGetQuestionPaperAnswerCardError(questionPaperIDList);
                }
            }

            // The transaction is removed on both paths, so each reply is handled once. A later
            // reply with the same ID finds nothing.
            if( trans != null ) {
                Transaction.delTransaction(trans.transactionID);
            }
        }
    }
}
