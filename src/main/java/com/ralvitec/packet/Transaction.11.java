package com.ralvitec.packet;

import com.ralvitec.common.CommFuncs;
import com.ralvitec.common.MyHandler;

import java.util.ArrayList;

/**
 * Builds request packets for the main server and handles their replies. An instance pairs a
 * transaction ID with one caller-supplied object in param1.
 */
public class Transaction {
    /**
     *服务端返回结构体信息 XML格式
     *
     * <ANSWERCARDBODY>
     *     <requestHomeworkID>homeworkID</requestHomeworkID>
     *      <ANSWERCARD>
     *          <line>
     *              <homeworkID>homeworkID</homeworkID>
     *              <answerUserID>answerUserID</answerUserID>
     *              <questionAnswerID>answerID</questionAnswerID>
     *              <questionCardID>cardID</questionCardID>
     *              <pageNO>num</pageNO>
     *              <userID>userID</userID>
     *              <userName>userName</userName>
     *              <answerType>type</answerType>
     *              <answerTime>time</answerTime>
     *              <saveFile>file</saveFile>
     *              <fileSize>size</fileSize>
     *              <checkSum>checkSum</checkSum>
     *          </line>
     *      </ANSWERCARD>
     *
     *      <ANSWERCARDLINE>
     *          <line>
     *              <questionCardLineID>line</questionCardLineID>
     *              <questionAnswerID>answerID</questionAnswerID>
     *              <questionCardID>cardID</questionCardID>
     *              <itemType>line type</itemType>
     *              <pageNO>num</pageNO>
     *              <begLineNO>startNO</begLineNO>
     *              <endLineNO>endNO</endLineNO>
     *              <realAreaLeft>left</realAreaLeft>
     *              <realAreaTop>top</realAreaTop>
     *              <realAreaWidth>width</realAreaWidth>
     *              <realAreaHeight>height</realAreaHeight>
     *          </line>
     *      </ANSWERCARDLINE>
     *
     *      <ANSWERCARDITEM>
     *          <line>
     *              <questionCardItemID>itemID</questionCardItemID>
     *              <questionCardLineID>lineID</questionCardLineID>
     *              <questionAnswerID>answerID</questionAnswerID>
     *              <realAreaLeft>left</realAreaLeft>
     *              <realAreaTop>top</realAreaTop>
     *              <realAreaWidth>width</realAreaWidth>
     *              <realAreaHeight>height</realAreaHeight>
     *              <isCorrect>correct</isCorrect>
     *              <score>score</score>
     *              <itemSeq> 序号 </itemSeq>
     *          </line>
     *      </ANSWERCARDITEM>
     *
     *      <ANSWERCARDSELECT>
     *          <line>
     *              <questionCardSelectID>selectID</questionCardSelectID>
     *              <questionCardItemID>itemID</questionCardItemID>
     *              <questionCardLineID>lineID</questionCardLineID>
     *              <questionAnswerID>answerID</questionAnswerID>
     *              <realAreaCenterX>x</realAreaCenterX>
     *              <realAreaCenterY>y</realAreaCenterY>
     *              <isSelected>choose</isSelected>
     *              <selectSeq> 序号 </selectSeq>
     *          </line>
     *      </ANSWERCARDSELECT>
     * </ANSWERCARDBODY>
     *
     * */
    public static int buildGetHomeworkQuestionAnswerCardTransaction(
            DbInterface.DbHomework homework, long workID, long stuID, int pageNO ) {
        int transactionID, transactionType;
        String command;
        String body;
        StringBuilder stringBuilder;

        // The ID is taken before the guest check, so a guest call uses up an ID without queuing
        // anything.
        transactionID = getTransactionID();
        transactionType = 1;
        command = "GETHOMEWORKQUESTIONANSWERCARD";
        // Guest accounts queue no request, yet 0 is returned either way, so the caller cannot tell
        // the two cases apart.
        if( !NetInterface.userAccount.equals("guest") ) {
            // Every value in this body is numeric, so no XML escaping is needed.
            body = "<HomeworkQuestionAnswerCard><homeworkID>" + workID + "</homeworkID>"
                    + "<userID>" + stuID + "</userID>"
                    + "<pageNO>" + pageNO + "</pageNO>"
                    + "</HomeworkQuestionAnswerCard>";
            stringBuilder = new StringBuilder(1024);
            // Each header ends in CRLF, and an empty CRLF line separates the headers from the
            // body.
            stringBuilder.append("GET MainServer HTTP/1.1\r\n");
            stringBuilder.append("ClientType: " + NetInterface.clientType + "\r\n");
            stringBuilder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
            stringBuilder.append("Command: " + command + "\r\n");
            stringBuilder.append("Trans: " + transactionID + "\r\n");
            stringBuilder.append("ContentType: HTML\r\n");
            // ContentLength counts the body's bytes in the platform default charset, not its
            // chars. For this all-numeric body the two agree.
            stringBuilder.append("ContentLength: " + body.getBytes().length + "\r\n");
            stringBuilder.append("\r\n");
            stringBuilder.append(body);

            // param1 carries the homework so that processGetHomeworkQuestionAnswerCardTransaction
            // can cast it back and update its state.
            Transaction.addTransactionWithParam(transactionID, transactionType, command, stringBuilder.toString(), homework, null, null, null);
        }
        return 0;
    }
    /**
     * Handles the answer-card reply. It parses the four sections into lists and rejects the whole
     * reply on any incomplete or refused line. It then sets getAnswerCardState on the homework in
     * param1 and removes the transaction.
     */
    public static void processGetHomeworkQuestionAnswerCardTransaction( NetPacket packet ){
        int ret;
        Transaction transaction = null;
        DbInterface.DbHomework homework;
        ArrayList<MyXml.MyXmlElement> rootElements = new ArrayList<>();
        MyXml.MyXmlElement rootElement;
        MyXml.MyXmlElement cardElement, lineElement;
        ArrayList<DbInterface.DbHomeworkAnswerCard> dbHomeworkAnswerCards = new ArrayList<>();//结构体暂存，用于后面的链接组成
        ArrayList<DbInterface.DbQuestionAnswerLine> dbQuestionAnswerLines = new ArrayList<>();
        ArrayList<DbInterface.DbQuestionAnswerItem> dbQuestionAnswerItems = new ArrayList<>();
        ArrayList<DbInterface.DbQuestionAnswerSelect> dbQuestionAnswerSelects = new ArrayList<>();

        long homeworkID, answerUserID, questionAnswerID, questionCardID, userID, fileSize;
        String userName, answerTime, saveFile, checkSum;
        long questionCardLineID;
        int realAreaCenterX, realAreaCenterY;
        long questionCardItemID, questionCardSelectID;
        int pageNO, begLineNO, endLineNO;
        int answerType, itemType, itemSeq, selectSeq, isCorrect, isSelected;
        int realAreaLeft, realAreaTop, realAreaWidth, realAreaHeight;
        float score;
        int necessaryBits, flags;
        byte[] msg;
        int errorState = 0;

        // Any response code other than "200" marks the fetch as failed (3) and ends the
        // transaction without parsing. Unlike a rejected body, this path does not call
        // getCorrectHomeworkInfo.
        if( !packet.resCode.str.equals("200")) {
            // The header's additional field must be a PacketTrans, or this cast throws.
            transaction = Transaction.getTransaction(((NetPacket.PacketTrans) packet.transHdr.additional).transID);
            if (transaction != null) {
                homework = (DbInterface.DbHomework) transaction.param1;
                homework.getAnswerCardState = 3;
                Transaction.delTransaction(transaction.transactionID);
            }
            return;
        }

        // A reply whose transaction is no longer registered is still parsed and printed. The
        // result is only discarded at the null check after the XML is freed.
        transaction = Transaction.getTransaction(((NetPacket.PacketTrans) packet.transHdr.additional).transID);
        if( transaction != null ) {
            homework = (DbInterface.DbHomework) transaction.param1;
        }

        // The parser is given only the body bytes, copied out of packet.msg starting at
        // body.offset.
        msg = new byte[packet.body.len];
        CommFuncs.memcpy( packet.msg, msg, packet.body.offset, packet.body.len );

        ret = MyXml.parseMyXml(msg, rootElements);
        if (ret == 0) {
            //分开处理工单ANSWERCARDBODY，如有链表，各自处理
            for( int i = 0; i < rootElements.size() && errorState == 0; i++ ){
                rootElement = rootElements.get(i);
                // Other root elements are ignored. Several ANSWERCARDBODY roots all add to the
                // same four lists.
                if (rootElement.name.str.equals("ANSWERCARDBODY")) {
                    // A null childList is skipped at every level, because the loops below would
                    // throw on it.
                    if( rootElement.childList == null ) {
                        continue;
                    }
                    // 工单下子节点处理
                    for( int j = 0; j < rootElement.childList.size() && errorState == 0; j++ ) {
                        cardElement = rootElement.childList.get(j);
                        if (cardElement.name.str.equals("requestHomeworkID") ){
                            // requestHomeworkID is parsed here only. Each ANSWERCARD line resets
                            // homeworkID and must carry its own. A non-numeric value here or in
                            // any numeric field below throws NumberFormatException, which this
                            // method does not catch, so the transaction is then not deleted.
                            homeworkID = Long.parseLong(cardElement.value.str);
                        } else if( cardElement.name.str.equals("ANSWERCARD")) {
                            if( cardElement.childList == null ) {
                                continue;
                            }
                            //Card节点，依次处理line节点子项
                            for( int k = 0; k < cardElement.childList.size() && errorState == 0; k++) {
                                lineElement = cardElement.childList.get(k);
                                // Children not named "line" are skipped.
                                if( lineElement.name.str.equals("line")){
                                    if( lineElement.childList == null ) {
                                        continue;
                                    }
                                    // Values and flags are reset for each line, so a field from an
                                    // earlier line can never satisfy this line's check.
                                    homeworkID = answerUserID = questionAnswerID = questionCardID = userID = fileSize = 0 ;
                                    userName = answerTime = saveFile = checkSum = null;
                                    answerType = pageNO = flags = 0;
                                    //line节点，依次处理数据项
                                    for( int kk = 0; kk < lineElement.childList.size() && errorState == 0; kk++ ) {
                                        MyXml.MyXmlElement itemPt = lineElement.childList.get(kk);
                                        // Unknown tags are ignored. A repeated tag overwrites the
                                        // earlier value and sets the same bit again.
                                        if (itemPt.name.str.equals("homeworkID") ){
                                            homeworkID = Long.parseLong(itemPt.value.str);
                                            flags |= 1;

                                        } else if( itemPt.name.str.equals("answerUserID")) {
                                            answerUserID =Long.parseLong(itemPt.value.str);
                                            flags |= 2;

                                        } else if( itemPt.name.str.equals("questionAnswerID")) {
                                            questionAnswerID =Long.parseLong(itemPt.value.str);
                                            flags |= 4;

                                        } else if( itemPt.name.str.equals("questionCardID")){
                                            questionCardID = Long.parseLong(itemPt.value.str);
                                            flags |= 8;

                                        } else if( itemPt.name.str.equals("pageNO")){
                                            pageNO = Integer.parseInt(itemPt.value.str);
                                            flags |= 0x10;

                                        } else if( itemPt.name.str.equals("userID")) {
                                            userID = Long.parseLong(itemPt.value.str);
                                            flags |= 0x20;

                                        } else if( itemPt.name.str.equals("userName")) {
                                            // An empty value leaves userName null, yet it still
                                            // counts as present. answerTime, saveFile and checkSum
                                            // follow the same rule.
                                            if( itemPt.value.len > 0 )
                                                userName = itemPt.value.str;
                                            flags |= 0x40;

                                        } else if( itemPt.name.str.equals("answerType")) {
                                            answerType = Integer.parseInt(itemPt.value.str);
                                            flags |= 0x80;

                                        } else if( itemPt.name.str.equals("answerTime")) {
                                            if( itemPt.value.len > 0 )
                                                answerTime = itemPt.value.str;
                                            flags |= 0x100;

                                        } else if( itemPt.name.str.equals("saveFile")) {
                                            if( itemPt.value.len > 0 )
                                                saveFile = itemPt.value.str;
                                            flags |= 0x200;

                                        } else if( itemPt.name.str.equals("fileSize")) {
                                            fileSize = Long.parseLong(itemPt.value.str);
                                            flags |= 0x400;

                                        } else if( itemPt.name.str.equals("checkSum")) {
                                            if( itemPt.value.len > 0 )
                                                checkSum = itemPt.value.str;
                                            flags |= 0x800;
                                        }
                                    }
                                    // All twelve tags must appear in the line: bits 0x001 through
                                    // 0x800 together make 0xFFF. A tag that is present but empty
                                    // still sets its bit, so presence is checked, not content.
                                    necessaryBits = 0x01 | 0x02 | 0x04 | 0x08 | 0x10 | 0x20 | 0x40 |
                                            0x80 | 0x100 | 0x200 | 0x400 | 0x800;
                                    // One incomplete line rejects the whole response. Cards
                                    // already collected are dropped, because the lists are only
                                    // used when errorState stays 0.
                                    if( (flags & necessaryBits) != necessaryBits ) {
                                        System.out.println( "ERROR at processGetHomeworkQuestionAnswerCardTransaction invalid packet");
                                        errorState = 1;
                                        break;
                                    }

                                    // A null from addCorrectDbHomeworkAnswerCard rejects the whole
                                    // response, the same as a missing tag.
                                    if ( DbInterface.addCorrectDbHomeworkAnswerCard( dbHomeworkAnswerCards,
                                            homeworkID, answerUserID, questionAnswerID, questionCardID, pageNO, userID, userName, answerType, answerTime, saveFile, fileSize, checkSum ) == null ) {
                                        errorState = 1;
                                        break;
                                    }
                                }
                            }
                        } else if( cardElement.name.str.equals("ANSWERCARDLINE")) {
                            if( cardElement.childList == null ) {
                                continue;
                            }
                            //Card节点，依次处理line节点子项
                            for( int k = 0; k < cardElement.childList.size() && errorState == 0; k++) {
                                lineElement = cardElement.childList.get(k);
                                if( lineElement.name.str.equals("line")){
                                    if( lineElement.childList == null ) {
                                        continue;
                                    }
                                    // Reset per line, as in the ANSWERCARD section, so every line
                                    // has to supply all eleven fields itself.
                                    questionCardLineID = questionAnswerID = questionCardID = 0;
                                    itemType = pageNO = begLineNO = endLineNO = 0;
                                    realAreaLeft = realAreaTop = realAreaWidth = realAreaHeight = 0;
                                    flags = 0;
                                    //line节点，依次处理数据项
                                    for( int kk = 0; kk < lineElement.childList.size() && errorState == 0; kk++ ) {
                                        MyXml.MyXmlElement itemPt = lineElement.childList.get(kk);
                                        if( itemPt.name.str.equals("questionCardLineID")){
                                            questionCardLineID =Long.parseLong(itemPt.value.str);
                                            flags |= 1;

                                        } else if( itemPt.name.str.equals("questionAnswerID")) {
                                            questionAnswerID =Long.parseLong(itemPt.value.str);
                                            flags |= 2;

                                        } else if( itemPt.name.str.equals("questionCardID")) {
                                            questionCardID =Long.parseLong(itemPt.value.str);
                                            flags |= 4;

                                        } else if( itemPt.name.str.equals("itemType")){
                                            itemType = Integer.parseInt(itemPt.value.str);
                                            flags |= 8;

                                        } else if( itemPt.name.str.equals("pageNO")) {
                                            pageNO =Integer.parseInt(itemPt.value.str);
                                            flags |= 0x10;

                                        } else if( itemPt.name.str.equals("begLineNO")) {
                                            begLineNO =Integer.parseInt(itemPt.value.str);
                                            flags |= 0x20;

                                        } else if( itemPt.name.str.equals("endLineNO")) {
                                            endLineNO =Integer.parseInt(itemPt.value.str);
                                            flags |= 0x40;

                                        } else if( itemPt.name.str.equals("realAreaLeft")) {
                                            realAreaLeft =Integer.parseInt(itemPt.value.str);
                                            flags |= 0x80;

                                        } else if( itemPt.name.str.equals("realAreaTop")) {
                                            realAreaTop =Integer.parseInt(itemPt.value.str);
                                            flags |= 0x100;

                                        } else if( itemPt.name.str.equals("realAreaWidth")) {
                                            realAreaWidth =Integer.parseInt(itemPt.value.str);
                                            flags |= 0x200;

                                        } else if( itemPt.name.str.equals("realAreaHeight")) {
                                            realAreaHeight = Integer.parseInt(itemPt.value.str);
                                            flags |= 0x400;
                                        }
                                    }
                                    // Eleven required tags, 0x001 to 0x400, giving the combined
                                    // mask 0x7FF.
                                    necessaryBits = 0x01 | 0x02 | 0x04 | 0x08 | 0x10 | 0x20 | 0x40 | 0x80
                                            | 0x100 | 0x200 | 0x400;
                                    if( (flags & necessaryBits) != necessaryBits ) {
                                        System.out.println( "ERROR at processGetHomeworkQuestionAnswerCardTransaction invalid packet");
                                        errorState = 1;
                                        break;
                                    }

                                    if ( DbInterface.addDbQuestionAnswerLine( dbQuestionAnswerLines,
                                            questionCardLineID, questionAnswerID, questionCardID, itemType, pageNO, begLineNO,
                                            endLineNO, realAreaLeft, realAreaTop, realAreaWidth, realAreaHeight ) == null ) {
                                        errorState = 1;
                                        break;
                                    }
                                }
                            }
                        }
                        else if( cardElement.name.str.equals("ANSWERCARDITEM")) {
                            if( cardElement.childList == null ) {
                                continue;
                            }
                            //Card节点，依次处理line节点子项
                            for( int k = 0; k < cardElement.childList.size() && errorState == 0; k++) {
                                lineElement = cardElement.childList.get(k);
                                if( lineElement.name.str.equals("line")){
                                    if( lineElement.childList == null ) {
                                        continue;
                                    }
                                    // Reset per line so score, isCorrect and the rest cannot carry
                                    // over from the previous item.
                                    questionCardItemID = questionCardLineID = questionAnswerID = 0;
                                    realAreaLeft = realAreaTop = realAreaWidth = realAreaHeight = 0;
                                    isCorrect = 0;
                                    score = 0.0f;
                                    itemSeq = 0 ;
                                    flags = 0;
                                    //line节点，依次处理数据项
                                    for( int kk = 0; kk < lineElement.childList.size() && errorState == 0; kk++ ) {
                                        MyXml.MyXmlElement itemPt = lineElement.childList.get(kk);
                                        if( itemPt.name.str.equals("questionCardItemID")){
                                            questionCardItemID =Long.parseLong(itemPt.value.str);
                                            flags |= 1;

                                        } else if( itemPt.name.str.equals("questionCardLineID")) {
                                            questionCardLineID =Long.parseLong(itemPt.value.str);
                                            flags |= 2;

                                        } else if( itemPt.name.str.equals("questionAnswerID")) {
                                            questionAnswerID =Long.parseLong(itemPt.value.str);
                                            flags |= 4;

                                        } else if( itemPt.name.str.equals("realAreaLeft")) {
                                            realAreaLeft =Integer.parseInt(itemPt.value.str);
                                            flags |= 8;

                                        } else if( itemPt.name.str.equals("realAreaTop")) {
                                            realAreaTop =Integer.parseInt(itemPt.value.str);
                                            flags |= 0x10;

                                        } else if( itemPt.name.str.equals("realAreaWidth")) {
                                            realAreaWidth =Integer.parseInt(itemPt.value.str);
                                            flags |= 0x20;

                                        } else if( itemPt.name.str.equals("realAreaHeight")) {
                                            realAreaHeight =Integer.parseInt(itemPt.value.str);
                                            flags |= 0x40;

                                        } else if( itemPt.name.str.equals("isCorrect")) {
                                            isCorrect =Integer.parseInt(itemPt.value.str);
                                            flags |= 0x80;

                                        } else if( itemPt.name.str.equals("score")) {
                                            // score is the only float field. Float.parseFloat also
                                            // accepts forms such as "2.5" or "1e2".
                                            score = Float.parseFloat(itemPt.value.str);
                                            flags |= 0x100;

                                        } else if( itemPt.name.str.equals("itemSeq")) {
                                            itemSeq = Integer.parseInt(itemPt.value.str);
                                            flags |= 0x200;
                                        }
                                    }
                                    // Ten required tags, 0x001 to 0x200, giving the mask 0x3FF.
                                    necessaryBits = 0x01 | 0x02 | 0x04 | 0x08 | 0x10 | 0x20 | 0x40 | 0x80 | 0x100 | 0x200;
                                    if( (flags & necessaryBits) != necessaryBits ) {
                                        System.out.println( "ERROR at processGetHomeworkQuestionAnswerCardTransaction invalid packet");
                                        errorState = 1;
                                        break;
                                    }

                                    if ( DbInterface.addDbQuestionAnswerItem( dbQuestionAnswerItems,
                                            questionCardItemID, questionCardLineID, questionAnswerID, realAreaLeft, realAreaTop, realAreaWidth,
                                            realAreaHeight, isCorrect, score, itemSeq) == null ) {
                                        errorState = 1;
                                        break;
                                    }
                                }
                            }
                        }
                        else if( cardElement.name.str.equals("ANSWERCARDSELECT")) {
                            if( cardElement.childList == null ) {
                                continue;
                            }
                            //Card节点，依次处理line节点子项
                            for( int k = 0; k < cardElement.childList.size() && errorState == 0; k++) {
                                lineElement = cardElement.childList.get(k);
                                if( lineElement.name.str.equals("line")){
                                    if( lineElement.childList == null ) {
                                        continue;
                                    }
                                    // Reset per line so each select must name all eight fields
                                    // itself.
                                    questionCardSelectID = questionCardItemID = questionCardLineID = questionAnswerID = 0;
                                    realAreaCenterX = realAreaCenterY = 0;
                                    isSelected = selectSeq = 0;
                                    flags = 0;
                                    //line节点，依次处理数据项
                                    for( int kk = 0; kk < lineElement.childList.size() && errorState == 0; kk++ ) {
                                        MyXml.MyXmlElement itemPt = lineElement.childList.get(kk);
                                        if( itemPt.name.str.equals("questionCardSelectID")){
                                            questionCardSelectID = Long.parseLong(itemPt.value.str);
                                            flags |= 1;

                                        } else if( itemPt.name.str.equals("questionCardItemID")) {
                                            questionCardItemID =Long.parseLong(itemPt.value.str);
                                            flags |= 2;

                                        } else if( itemPt.name.str.equals("questionCardLineID")) {
                                            questionCardLineID =Long.parseLong(itemPt.value.str);
                                            flags |= 4;

                                        } else if( itemPt.name.str.equals("questionAnswerID")) {
                                            questionAnswerID =Long.parseLong(itemPt.value.str);
                                            flags |= 8;

                                        } else if( itemPt.name.str.equals("realAreaCenterX")) {
                                            realAreaCenterX =Integer.parseInt(itemPt.value.str);
                                            flags |= 0x10;

                                        } else if( itemPt.name.str.equals("realAreaCenterY")) {
                                            realAreaCenterY =Integer.parseInt(itemPt.value.str);
                                            flags |= 0x20;

                                        } else if( itemPt.name.str.equals("isSelected")) {
                                            isSelected =Integer.parseInt(itemPt.value.str);
                                            flags |= 0x40;

                                        } else if( itemPt.name.str.equals("selectSeq")) {
                                            selectSeq = Integer.parseInt(itemPt.value.str);
                                            flags |= 0x80;
                                        }
                                    }
                                    // Eight required tags, 0x01 to 0x80, giving the mask 0xFF.
                                    necessaryBits = 0x01 | 0x02 | 0x04 | 0x08 | 0x10 | 0x20 | 0x40 | 0x80;
                                    if( (flags & necessaryBits) != necessaryBits ) {
                                        System.out.println( "ERROR at processGetHomeworkQuestionAnswerCardTransaction invalid packet");
                                        errorState = 1;
                                        break;
                                    }

                                    if ( DbInterface.addDbQuestionAnswerSelect( dbQuestionAnswerSelects,
                                            questionCardSelectID, questionCardItemID, questionCardLineID, questionAnswerID, realAreaCenterX,
                                            realAreaCenterY, isSelected, selectSeq) == null ) {
                                        errorState = 1;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        //对xml数据进行打印
        MyXml.printfMyXml(msg, rootElements);
        // 释放xml链表
        MyXml.freeMyXml(rootElements );

        // Parsing and freeing happen before this check, so the XML list is released whether or not
        // a transaction matched.
        if( transaction == null ) {
            return;
        }

        //解析完毕后，将答题卡数据关联到作业
        homework = (DbInterface.DbHomework) transaction.param1;
        // The order matters: the four lists are linked to each other first, then the cards are
        // attached to the homework, and only then is the homework's overall download state
        // checked.
        if( errorState == 0 ) {
            // 答题卡获取状态：2 成功，3 异常
            homework.getAnswerCardState = 2;
            DbInterface.caculateCorrectQuestionAnswerInfo( dbHomeworkAnswerCards, dbQuestionAnswerLines, dbQuestionAnswerItems, dbQuestionAnswerSelects);
            DbInterface.relationCorrectHomeworkSubmitAnswerCard( dbHomeworkAnswerCards, homework );
            ret = DbInterface.checkCorrectHomeworkAllInfoDownloadState(homework);
            // Return values 1 and 2 lead to getCorrectHomeworkInfo. Any other value posts message
            // 501 instead.
            if( ret == 1 || ret == 2 ) {
                DbInterface.getCorrectHomeworkInfo(homework);
            } else {
                MyHandler.sendMessage(501);
            }
        } else {
            // A rejected body still calls getCorrectHomeworkInfo, which receives the homework with
            // state 3.
            homework.getAnswerCardState = 3;
            DbInterface.getCorrectHomeworkInfo(homework);
        }

        // 删除事务
        Transaction.delTransaction(transaction.transactionID);
    }

    public static int buildSetQuestionItemStandardAnswerTransaction( long questionItemID,
                                                                     long questionID,
                                                                     long rootQuestionID,
                                                                     int itemType,
                                                                     long userID,
                                                                     String standardAnswer) {
        int transactionID, transactionType;
        String command;
        String body;
        StringBuilder stringBuilder;


        transactionID = getTransactionID();
        transactionType = 1;
        command = "SETQUESTIONITEMSTANDARDANSWER";
        if( !NetInterface.userAccount.equals("guest") ) {
            // standardAnswer is the only free text in the body and goes through escapeXmlText. The
            // numeric fields need none.
            body = "<AnswerBody>"
                    + "<questionItemID>" + questionItemID + "</questionItemID>"
                    + "<questionID>" + questionID + "</questionID>"
                    + "<rootQuestionID>" + rootQuestionID + "</rootQuestionID>"
                    +"<itemType>" + itemType + "</itemType>"
                    + "<userID>" + userID + "</userID>"
                    + "<standardAnswer>" + escapeXmlText(standardAnswer) + "</standardAnswer>"
                    + "</AnswerBody>";
            stringBuilder = new StringBuilder(1024);
            stringBuilder.append("GET MainServer HTTP/1.1\r\n");
            stringBuilder.append("ClientType: " + NetInterface.clientType + "\r\n");
            stringBuilder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
            stringBuilder.append("Command: " + command + "\r\n");
            stringBuilder.append("Trans: " + transactionID + "\r\n");
            stringBuilder.append("ContentType: HTML\r\n");
            // Here the counts can differ. Each non-ASCII char in standardAnswer adds more than one
            // byte to ContentLength under a multibyte default charset.
            stringBuilder.append("ContentLength: " + body.getBytes().length + "\r\n");
            stringBuilder.append("\r\n");
            stringBuilder.append(body);

            // This command stores no object in param1, so its reply has no homework to update.
            Transaction.addTransactionWithParam(transactionID, transactionType, command, stringBuilder.toString(), null, null, null, null);
        }
        return 0;
    }

    /**
     * Only &, < and > are escaped. Quotes pass through, which suits element text but not attribute
     * values. Example: "a<b & c" becomes "a&lt;b &amp; c".
     */
    private static String escapeXmlText(String text) {
        if (text == null) {
            // When null is concatenated into the body, it becomes the literal text "null".
            return null;
        }
        // The extra 16 chars leave room for a few entities before the builder has to grow.
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    public int transactionID = 0;
    /**
     * Holds the DbHomework for answer-card requests and null for standard-answer requests.
     */
    public Object param1 = null;
}
