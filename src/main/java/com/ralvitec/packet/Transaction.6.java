package com.ralvitec.packet;

import com.ralvitec.common.CommFuncs;
import com.ralvitec.common.MyHandler;

import java.util.ArrayList;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Builds outgoing command packets, keeps what is needed to match each reply by transaction ID, and
 * handles the replies. The fields are the per-transaction record; the static methods create,
 * resend and process the homework-submit command.
 */
public class Transaction {
    /*与交作业相关的参数*/
    public static ReadWriteLock homeworkLock      = new ReentrantReadWriteLock();
    
    public int transactionID;
    public int transactionType;
    public String command;
    /**
     * For the homework-submit command, param1 holds the DbHomework, param2 the DbHomeworkSubmit
     * and param3 the page number boxed as an Integer. processCommitHomeworkSubmitTransaction casts
     * them back in that order, so the order must match.
     */
    public Object param1;
    public Object param2;
    public Object param3;
    
    /*发送命令:提交作业*/
    public static int buildCommitHomeworkSubmitTransaction(DbInterface.DbHomework homework,DbInterface.DbHomeworkSubmit homeworkSubmit,int pageNO)
    {
        // Queues a COMMITHOMEWORKSUBMIT for one page and returns 0. It returns -1 if the page has
        // no answer card, lacks an original or adjusted answer, or either file has zero size or no
        // checksum. The transaction ID is taken before the guest check.
        int transactionID = getTransactionID();
        int transactionType;
        String command;
        
        DbInterface.DbQuestionAnswer questionAnswerOriginal = null;
        DbInterface.DbQuestionAnswer questionAnswerAdjust = null;
        
        /*游客登录*/
        if(NetInterface.userAccount.equals("guest"))
        {
            // A guest account gets 0, the same as success, but no card is marked and nothing is
            // queued.
            return 0;
        }
        
        transactionType = 1;
        command = "COMMITHOMEWORKSUBMIT";
        
        /*更新数据状态*/
        homeworkLock.writeLock().lock();
        
        // From here to the unlock after the body is built, every return path releases the write
        // lock first. A new early return must do the same or later submits block.
        DbInterface.DbHomeworkAnswerCard homeworkAnswerCard = null;
        for(int i = 0;i < homeworkSubmit.answerCardList.size();i++)
        {
            if(homeworkSubmit.answerCardList.get(i).pageNO == pageNO)
            {
                homeworkAnswerCard = homeworkSubmit.answerCardList.get(i);
                break;
            }
        }
        
        if(homeworkAnswerCard == null)
        {
            homeworkLock.writeLock().unlock();
            return -1;
        }
        
        // The card is marked 1 before validation. Each failure below overwrites this with 3, which
        // is one of the states that reCommitHomeworkSubmitTransaction rebuilds from.
        homeworkAnswerCard.uploadDataState = 1;
        
        // Answer type 1 is sent as the original and type 2 as the adjusted one. If several answers
        // share a type, the last one in the list is used.
        for(int j = 0;j < homeworkAnswerCard.questionAnswerList.size();j++)
        {
            if(homeworkAnswerCard.questionAnswerList.get(j).answerType == 1)
            {
                questionAnswerOriginal = homeworkAnswerCard.questionAnswerList.get(j);
            }
            else if(homeworkAnswerCard.questionAnswerList.get(j).answerType == 2)
            {
                questionAnswerAdjust = homeworkAnswerCard.questionAnswerList.get(j);
            }
        }
        
        if((questionAnswerOriginal == null)||(questionAnswerAdjust == null))
        {
            homeworkAnswerCard.uploadDataState = 3;
            homeworkLock.writeLock().unlock();
            return -1;
        }

        /*FileSizes*/
        questionAnswerOriginal.fileSize = CommFuncs.getFileSize(questionAnswerOriginal.localFile);
        // The size and checksum are stored on the answer objects as well as sent, so they stay set
        // even if a later check fails.
        if(questionAnswerOriginal.fileSize == 0)
        {
            homeworkAnswerCard.uploadDataState = 3;
            homeworkLock.writeLock().unlock();
            return -1;
        }
        /*CheckSum*/
        questionAnswerOriginal.checkSum = CommFuncs.getFileChecksum(questionAnswerOriginal.localFile);
        if(questionAnswerOriginal.checkSum == null)
        {
            homeworkAnswerCard.uploadDataState = 3;
            homeworkLock.writeLock().unlock();
            return -1;
        }   
        
        /*FileSizes*/
        questionAnswerAdjust.fileSize = CommFuncs.getFileSize(questionAnswerAdjust.localFile);
        if(questionAnswerAdjust.fileSize == 0)
        {
            homeworkAnswerCard.uploadDataState = 3;
            homeworkLock.writeLock().unlock();
            return -1;
        }
        /*CheckSum*/
        questionAnswerAdjust.checkSum = CommFuncs.getFileChecksum(questionAnswerAdjust.localFile);
        if(questionAnswerAdjust.checkSum == null)
        {
            homeworkAnswerCard.uploadDataState = 3;
            homeworkLock.writeLock().unlock();
            return -1;
        } 

        /*内容*/
        StringBuilder xmlBuilder = new StringBuilder(4096);//新建StringBuilder
        // The body is built while the lock is held, so the card, line, item and select values are
        // read in one consistent pass.
        xmlBuilder.append("<CommitHomeworkSubmitBody>");
        xmlBuilder.append("<HomeworkSubmit>");
        xmlBuilder.append("<homeworkID>" + homework.homeworkID + "</homeworkID>");
        xmlBuilder.append("<userID>" + homeworkSubmit.userID + "</userID>");
        xmlBuilder.append("<pageNO>" + pageNO + "</pageNO>");
        xmlBuilder.append("</HomeworkSubmit>");
        xmlBuilder.append("<QuestionAnswer>");
        
        /*原始作业*/
        xmlBuilder.append("<QuestionAnswerOriginal>");
        xmlBuilder.append("<questionCardID>" + questionAnswerOriginal.questionCardID + "</questionCardID>");
        xmlBuilder.append("<answerType>" + questionAnswerOriginal.answerType + "</answerType>");
        xmlBuilder.append("<fileSize>" + questionAnswerOriginal.fileSize + "</fileSize>");
        xmlBuilder.append("<checkSum>" + questionAnswerOriginal.checkSum + "</checkSum>");
        xmlBuilder.append("</QuestionAnswerOriginal>");
        
        /*调整后的作业*/
        xmlBuilder.append("<QuestionAnswerAdjust>");
        xmlBuilder.append("<questionCardID>" + questionAnswerAdjust.questionCardID + "</questionCardID>");
        xmlBuilder.append("<answerType>" + questionAnswerAdjust.answerType + "</answerType>");
        xmlBuilder.append("<fileSize>" + questionAnswerAdjust.fileSize + "</fileSize>");
        xmlBuilder.append("<checkSum>" + questionAnswerAdjust.checkSum + "</checkSum>");
        
        for(int j = 0;j < homeworkAnswerCard.questionAnserLineList.size();j++)
        {
            DbInterface.DbQuestionAnswerLine questionAnswerLine = homeworkAnswerCard.questionAnserLineList.get(j);
            // The line element is closed before its items, and each item is closed before its
            // selects. All three are emitted as flat siblings in list order. Only the line and
            // item IDs inside each item and select tie them back to their parent.
            xmlBuilder.append("<QuestionAnswerLine>");
            
            xmlBuilder.append("<questionCardLineID>" + questionAnswerLine.questionCardLineID + "</questionCardLineID>");
            xmlBuilder.append("<realAreaLeft>" + questionAnswerLine.realAreaLeft + "</realAreaLeft>");
            xmlBuilder.append("<realAreaTop>" + questionAnswerLine.realAreaTop + "</realAreaTop>");
            xmlBuilder.append("<realAreaWidth>" + questionAnswerLine.realAreaWidth + "</realAreaWidth>");
            xmlBuilder.append("<realAreaHeight>" + questionAnswerLine.realAreaHeight + "</realAreaHeight>");
            
            xmlBuilder.append("</QuestionAnswerLine>");
            
            for(int k = 0;k < questionAnswerLine.questionAnserItemList.size();k++)
            {
                DbInterface.DbQuestionAnswerItem questionAnswerItem = questionAnswerLine.questionAnserItemList.get(k);
                xmlBuilder.append("<QuestionAnswerItem>");
                
                xmlBuilder.append("<questionCardItemID>" + questionAnswerItem.questionCardItemID + "</questionCardItemID>");
                xmlBuilder.append("<questionCardLineID>" + questionAnswerItem.questionCardLineID + "</questionCardLineID>");
                xmlBuilder.append("<realAreaLeft>" + questionAnswerItem.realAreaLeft + "</realAreaLeft>");
                xmlBuilder.append("<realAreaTop>" + questionAnswerItem.realAreaTop + "</realAreaTop>");
                xmlBuilder.append("<realAreaWidth>" + questionAnswerItem.realAreaWidth + "</realAreaWidth>");
                xmlBuilder.append("<realAreaHeight>" + questionAnswerItem.realAreaHeight + "</realAreaHeight>");
                xmlBuilder.append("<isCorrect>" + questionAnswerItem.isCorrect + "</isCorrect>");
                xmlBuilder.append("<score>" + questionAnswerItem.score + "</score>");
                
                xmlBuilder.append("</QuestionAnswerItem>");
                
                for(int m = 0;m < questionAnswerItem.questionAnserSelectList.size();m++)
                {
                    DbInterface.DbQuestionAnswerSelect questionAnswerSelect = questionAnswerItem.questionAnserSelectList.get(m);
                    xmlBuilder.append("<QuestionAnswerSelect>");
                    
                    xmlBuilder.append("<questionCardSelectID>" + questionAnswerSelect.questionCardSelectID + "</questionCardSelectID>");
                    xmlBuilder.append("<questionCardItemID>" + questionAnswerSelect.questionCardItemID + "</questionCardItemID>");
                    xmlBuilder.append("<questionCardLineID>" + questionAnswerSelect.questionCardLineID + "</questionCardLineID>");
                    xmlBuilder.append("<realAreaCenterX>" + questionAnswerSelect.realAreaCenterX + "</realAreaCenterX>");
                    xmlBuilder.append("<realAreaCenterY>" + questionAnswerSelect.realAreaCenterY + "</realAreaCenterY>");
                    xmlBuilder.append("<isSelected>" + questionAnswerSelect.isSelected + "</isSelected>");
                    
                    xmlBuilder.append("</QuestionAnswerSelect>");
                }
            }
        }
                    
        xmlBuilder.append("</QuestionAnswerAdjust>");
        
        xmlBuilder.append("</QuestionAnswer>");
        
        xmlBuilder.append("</CommitHomeworkSubmitBody>");
        
        // The lock is released before the header is built. The header only reads the finished body
        // and NetInterface fields.
        homeworkLock.writeLock().unlock();
       
        StringBuilder strBuilder = new StringBuilder(1024);//新建StringBuilder
           
        /*GET命令*/
        strBuilder.append("GET MainServer HTTP/1.1\r\n");
        /*客户端类型*/
        strBuilder.append("ClientType: " + NetInterface.clientType + "\r\n");
        /*版本*/
        strBuilder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
        /*命令*/
        strBuilder.append("Command: " + command + "\r\n");
        /*事务号*/
        strBuilder.append("Trans: " + transactionID + "\r\n");
        /*包内容类型*/
        strBuilder.append("ContentType: HTML\r\n");
        /*包内容长度*/
        strBuilder.append("ContentLength: " + xmlBuilder.toString().getBytes().length + "\r\n");
        // ContentLength counts the body's bytes in the platform default charset, not its
        // characters. Under UTF-8, a two-character Chinese body counts as 6. The empty line ends
        // the header block.
        strBuilder.append("\r\n");
        /*内容*/
        strBuilder.append(xmlBuilder);

        // Registers the full packet with homework, submit and page as param1 to param3, the order
        // the reply handler casts them back in.
        addTransactionWithParam(transactionID, transactionType, command, strBuilder.toString(), homework, homeworkSubmit, pageNO, null);
        
        return 0;
    }
    
    /*重新发送命令:重新提交作业*/
    public static int reCommitHomeworkSubmitTransaction(DbInterface.DbHomework homework,DbInterface.DbHomeworkSubmit homeworkSubmit,int pageNO)
    {
        // Resubmits one page. Cards in state 0 or 3 get a complete new COMMITHOMEWORKSUBMIT with a
        // new transaction ID. Any other state only requeues that card's failed file uploads and
        // sends no command. It returns -1 only when the card or one of its answers or files fails
        // the same checks as the first submit.
        StringBuilder strBuilder;
        StringBuilder xmlBuilder;
        int transactionID;
        int transactionType;
        String command;
        DbInterface.DbQuestionAnswer questionAnswerOriginal = null;
        DbInterface.DbQuestionAnswer questionAnswerAdjust = null;
        
        /*更新数据状态*/
        homeworkLock.writeLock().lock();
        
        DbInterface.DbHomeworkAnswerCard homeworkAnswerCard = null;
        for(int i = 0;i < homeworkSubmit.answerCardList.size();i++)
        {
            if(homeworkSubmit.answerCardList.get(i).pageNO == pageNO)
            {
                homeworkAnswerCard = homeworkSubmit.answerCardList.get(i);
                break;
            }
        }
        
        if(homeworkAnswerCard == null)
        {
            homeworkLock.writeLock().unlock();
            return -1;
        }
        
        // Only states 0 and 3 rebuild the command. Every other state falls to the file re-upload
        // branch.
        if((homeworkAnswerCard.uploadDataState == 0)
            ||(homeworkAnswerCard.uploadDataState == 3))
        {
            // A fresh transaction ID is taken, so a reply to an earlier send of this page does not
            // match this one.
            transactionID = getTransactionID();
            transactionType = 1;
            command = "COMMITHOMEWORKSUBMIT";

            homeworkAnswerCard.uploadDataState = 1;

            for(int j = 0;j < homeworkAnswerCard.questionAnswerList.size();j++)
            {
                if(homeworkAnswerCard.questionAnswerList.get(j).answerType == 1)
                {
                    questionAnswerOriginal = homeworkAnswerCard.questionAnswerList.get(j);
                }
                else if(homeworkAnswerCard.questionAnswerList.get(j).answerType == 2)
                {
                    questionAnswerAdjust = homeworkAnswerCard.questionAnswerList.get(j);
                }
            }

            if((questionAnswerOriginal == null)||(questionAnswerAdjust == null))
            {
                homeworkLock.writeLock().unlock();
                return -1;
            }

            /*FileSizes*/
            questionAnswerOriginal.fileSize = CommFuncs.getFileSize(questionAnswerOriginal.localFile);
            if(questionAnswerOriginal.fileSize == 0)
            {
                homeworkAnswerCard.uploadDataState = 3;
                homeworkLock.writeLock().unlock();
                return -1;
            }
            /*CheckSum*/
            questionAnswerOriginal.checkSum = CommFuncs.getFileChecksum(questionAnswerOriginal.localFile);
            if(questionAnswerOriginal.checkSum == null)
            {
                homeworkAnswerCard.uploadDataState = 3;
                homeworkLock.writeLock().unlock();
                return -1;
            }    
            
            /*FileSizes*/
            questionAnswerAdjust.fileSize = CommFuncs.getFileSize(questionAnswerAdjust.localFile);
            if(questionAnswerAdjust.fileSize == 0)
            {
                homeworkAnswerCard.uploadDataState = 3;
                homeworkLock.writeLock().unlock();
                return -1;
            }
            /*CheckSum*/
            questionAnswerAdjust.checkSum = CommFuncs.getFileChecksum(questionAnswerAdjust.localFile);
            if(questionAnswerAdjust.checkSum == null)
            {
                homeworkAnswerCard.uploadDataState = 3;
                homeworkLock.writeLock().unlock();
                return -1;
            } 

            /*内容*/
            xmlBuilder = new StringBuilder(4096);//新建StringBuilder
            xmlBuilder.append("<CommitHomeworkSubmitBody>");
            xmlBuilder.append("<HomeworkSubmit>");
            xmlBuilder.append("<homeworkID>" + homework.homeworkID + "</homeworkID>");
            xmlBuilder.append("<userID>" + homeworkSubmit.userID + "</userID>");
            xmlBuilder.append("<pageNO>" + pageNO + "</pageNO>");
            xmlBuilder.append("</HomeworkSubmit>");
            xmlBuilder.append("<QuestionAnswer>");

            /*原始作业*/
            xmlBuilder.append("<QuestionAnswerOriginal>");
            xmlBuilder.append("<questionCardID>" + questionAnswerOriginal.questionCardID + "</questionCardID>");
            xmlBuilder.append("<answerType>" + questionAnswerOriginal.answerType + "</answerType>");
            xmlBuilder.append("<fileSize>" + questionAnswerOriginal.fileSize + "</fileSize>");
            xmlBuilder.append("<checkSum>" + questionAnswerOriginal.checkSum + "</checkSum>");
            xmlBuilder.append("</QuestionAnswerOriginal>");

            /*调整后的作业*/
            xmlBuilder.append("<QuestionAnswerAdjust>");
            xmlBuilder.append("<questionCardID>" + questionAnswerAdjust.questionCardID + "</questionCardID>");
            xmlBuilder.append("<answerType>" + questionAnswerAdjust.answerType + "</answerType>");
            xmlBuilder.append("<fileSize>" + questionAnswerAdjust.fileSize + "</fileSize>");
            xmlBuilder.append("<checkSum>" + questionAnswerAdjust.checkSum + "</checkSum>");

            for(int j = 0;j < homeworkAnswerCard.questionAnserLineList.size();j++)
            {
                DbInterface.DbQuestionAnswerLine questionAnswerLine = homeworkAnswerCard.questionAnserLineList.get(j);
                xmlBuilder.append("<QuestionAnswerLine>");

                xmlBuilder.append("<questionCardLineID>" + questionAnswerLine.questionCardLineID + "</questionCardLineID>");
                xmlBuilder.append("<realAreaLeft>" + questionAnswerLine.realAreaLeft + "</realAreaLeft>");
                xmlBuilder.append("<realAreaTop>" + questionAnswerLine.realAreaTop + "</realAreaTop>");
                xmlBuilder.append("<realAreaWidth>" + questionAnswerLine.realAreaWidth + "</realAreaWidth>");
                xmlBuilder.append("<realAreaHeight>" + questionAnswerLine.realAreaHeight + "</realAreaHeight>");

                xmlBuilder.append("</QuestionAnswerLine>");

                for(int k = 0;k < questionAnswerLine.questionAnserItemList.size();k++)
                {
                    DbInterface.DbQuestionAnswerItem questionAnswerItem = questionAnswerLine.questionAnserItemList.get(k);
                    xmlBuilder.append("<QuestionAnswerItem>");

                    xmlBuilder.append("<questionCardItemID>" + questionAnswerItem.questionCardItemID + "</questionCardItemID>");
                    xmlBuilder.append("<questionCardLineID>" + questionAnswerItem.questionCardLineID + "</questionCardLineID>");
                    xmlBuilder.append("<realAreaLeft>" + questionAnswerItem.realAreaLeft + "</realAreaLeft>");
                    xmlBuilder.append("<realAreaTop>" + questionAnswerItem.realAreaTop + "</realAreaTop>");
                    xmlBuilder.append("<realAreaWidth>" + questionAnswerItem.realAreaWidth + "</realAreaWidth>");
                    xmlBuilder.append("<realAreaHeight>" + questionAnswerItem.realAreaHeight + "</realAreaHeight>");
                    xmlBuilder.append("<isCorrect>" + questionAnswerItem.isCorrect + "</isCorrect>");
                    xmlBuilder.append("<score>" + questionAnswerItem.score + "</score>");

                    xmlBuilder.append("</QuestionAnswerItem>");

                    for(int m = 0;m < questionAnswerItem.questionAnserSelectList.size();m++)
                    {
                        DbInterface.DbQuestionAnswerSelect questionAnswerSelect = questionAnswerItem.questionAnserSelectList.get(m);
                        xmlBuilder.append("<QuestionAnswerSelect>");

                        xmlBuilder.append("<questionCardSelectID>" + questionAnswerSelect.questionCardSelectID + "</questionCardSelectID>");
                        xmlBuilder.append("<questionCardItemID>" + questionAnswerSelect.questionCardItemID + "</questionCardItemID>");
                        xmlBuilder.append("<questionCardLineID>" + questionAnswerSelect.questionCardLineID + "</questionCardLineID>");
                        xmlBuilder.append("<realAreaCenterX>" + questionAnswerSelect.realAreaCenterX + "</realAreaCenterX>");
                        xmlBuilder.append("<realAreaCenterY>" + questionAnswerSelect.realAreaCenterY + "</realAreaCenterY>");
                        xmlBuilder.append("<isSelected>" + questionAnswerSelect.isSelected + "</isSelected>");

                        xmlBuilder.append("</QuestionAnswerSelect>");
                    }
                }
            }
            
            xmlBuilder.append("</QuestionAnswerAdjust>");

            xmlBuilder.append("</QuestionAnswer>");

            xmlBuilder.append("</CommitHomeworkSubmitBody>");

            homeworkLock.writeLock().unlock();
        }
        else
        {
            /*重新上传失败的文件*/
            for(int j = 0;j < homeworkAnswerCard.questionAnswerList.size();j++)
            {
                // Only answers with uploadFileState 3 are requeued, with the lock still held. A
                // null result from addFileTrans leaves the answer at 3 so a later call retries it.
                // Any other result sets it to 1.
                DbInterface.DbQuestionAnswer questionAnswer = homeworkAnswerCard.questionAnswerList.get(j);
                if(questionAnswer.uploadFileState == 3)
                {
                    if(StFileTrans.addFileTrans(2, 1, 
                        questionAnswer.localFile, 
                        questionAnswer.saveFile, 
                        questionAnswer.fileSize, 
                        questionAnswer, 
                        homeworkAnswerCard, 
                        homework, 
                        homeworkSubmit, 
                        pageNO, 
                        null)
                        == null)
                    {
                        questionAnswer.uploadFileState = 3;
                    }
                    else
                    {
                        questionAnswer.uploadFileState = 1;
                    }
                }
            }

            homeworkLock.writeLock().unlock();
            
            // It returns 0 whether or not any file was requeued, and adds no transaction.
            return 0;
        }
            
        strBuilder = new StringBuilder(1024);//新建StringBuilder
           
        /*GET命令*/
        strBuilder.append("GET MainServer HTTP/1.1\r\n");
        /*客户端类型*/
        strBuilder.append("ClientType: " + NetInterface.clientType + "\r\n");
        /*版本*/
        strBuilder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
        /*命令*/
        strBuilder.append("Command: " + command + "\r\n");
        /*事务号*/
        strBuilder.append("Trans: " + transactionID + "\r\n");
        /*包内容类型*/
        strBuilder.append("ContentType: HTML\r\n");
        /*包内容长度*/
        strBuilder.append("ContentLength: " + xmlBuilder.toString().getBytes().length + "\r\n");
        strBuilder.append("\r\n");
        /*内容*/
        strBuilder.append(xmlBuilder);

        // The same param order as the first submit, so both paths share one reply handler.
        addTransactionWithParam(transactionID, transactionType, command, strBuilder.toString(), homework, homeworkSubmit, pageNO, null);
        
        return 0;
    }

    /*处理命令:提交作业*/
    public static void processCommitHomeworkSubmitTransaction(NetPacket packet)
    {
        // Handles the reply to COMMITHOMEWORKSUBMIT. Any non-200 code passes state 3 with code 510
        // or 500. A 200 reply carrying all six fields passes state 2 with the answer ID and both
        // save file names. A 200 reply missing any field passes state 3 with code 200. A reply
        // whose transaction ID is unknown only shows a message.
        Transaction transaction;
        int errorFlag = 0;
        
        DbInterface.DbHomework homework;
        DbInterface.DbHomeworkSubmit homeworkSubmit = null;
        int pageNO = 0;
        
        long questionAnswerID = 0;
        String answerOriginalSaveFile = "";
        String answerAdjustSaveFile = "";
        int flags = 0;
        
        ArrayList<MyXml.MyXmlElement> xmlElementList = new ArrayList<MyXml.MyXmlElement>();
        
        NetPacket.PacketTrans trans;
        trans = (NetPacket.PacketTrans)packet.transHdr.additional;
        transaction = Transaction.getTransaction(trans.transID);
        if(transaction != null)
        {
            homework = (DbInterface.DbHomework)transaction.param1;
            homeworkSubmit = (DbInterface.DbHomeworkSubmit)transaction.param2;
            // The page number stored at send time is the default. It is replaced below if the
            // reply carries its own pageNO.
            pageNO = (Integer)transaction.param3;
            
            if(!packet.resCode.str.equals("200"))
            {
                if(transaction != null)
                {
                    // Only 510 is passed through as is. Every other non-200 code is reported as
                    // 500. Both pass state 3 and no answer ID or file names.
                    if(packet.resCode.str.equals("510"))
                    {
                        /*更新数据状态*/
                        DbInterface.setCommitHomeworkSubmitDataState(homework, 
                            homeworkSubmit,
                            pageNO,
                            0, 
                            null,
                            null,
                            3, 
                            510);
                    }
                    else
                    {
                         /*更新数据状态*/
                        DbInterface.setCommitHomeworkSubmitDataState(homework, 
                            homeworkSubmit,
                            pageNO,
                            0, 
                            null,
                            null,
                            3, 
                            500);
                    }

                    /*删除事务*/
                    delTransaction(transaction.transactionID);
                }
                else
                {
                    MyHandler.sendMessageTrans(401, "对不起,交作业失败,请重新交作业!");
                }
                
                // The body is not parsed on an error code, but the transaction has already been
                // deleted above.
                return;
            }
            
            // Copies the body out of packet.msg at body.offset, so the parser sees only the XML. A
            // zero body length gives an empty buffer.
            byte[] XmlDataBuffer = new byte[packet.body.len];
            CommFuncs.memcpy(packet.msg, XmlDataBuffer, packet.body.offset, packet.body.len);
            int errno = MyXml.parseMyXml(XmlDataBuffer,xmlElementList);
            // If parsing fails, no data state is passed on at all. The card keeps whatever state
            // it had, but the transaction is still deleted below.
            if(errno == 0)
            {
                for(int i = 0;i < xmlElementList.size();i++)
                {
                    if(errorFlag != 0)
                    {
                        break;
                    }
                    
                    MyXml.MyXmlElement element1 = xmlElementList.get(i);
                    
                    if(element1.name.str.equals("ResCommitHomeworkSubmitBody"))
                    {
                        if(element1.childList != null)
                        {
                            long homeworkID = 0;
                            long userID = 0;
                            
                            /*homeworkID*/
                            final int ATTR_HOMEWORK_ID = (0x1 << 0);
                            /*userID*/
                            final int ATTR_USER_ID = (0x1 << 1);
                            /*pageNO*/
                            final int ATTR_PAGE_NO = (0x1 << 2);
                            /*questionAnswerID*/
                            final int ATTR_QUESTIONANSWER_ID = (0x1 << 3);
                            /*answerOriginalSaveFile*/
                            final int ATTR_ANSWERORIGINALSAVEFILE = (0x1 << 4);
                            /*answerAdjustSaveFile*/
                            final int ATTR_ANSWERADJUSTSAVEFILE = (0x1 << 5);
                            // Each required child sets one bit in flags. When all six are present,
                            // flags is 0x3F. Unknown children are ignored, and a repeated child
                            // keeps its last value.
                            for(int k = 0;k < element1.childList.size();k++)
                            {
                                if(errorFlag != 0)
                                {
                                    break;
                                }
                                
                                MyXml.MyXmlElement element2 = element1.childList.get(k);
                                
                                if(element2.name.str.equals("homeworkID"))
                                {
                                    // A non-numeric homeworkID, userID, pageNO or questionAnswerID
                                    // throws NumberFormatException out of this method. That skips
                                    // the cleanup and transaction deletion below.
                                    homeworkID = Long.parseLong(element2.value.str);
                                    flags |= ATTR_HOMEWORK_ID;
                                }
                                else if(element2.name.str.equals("userID"))
                                {
                                    userID = Long.parseLong(element2.value.str);
                                    flags |= ATTR_USER_ID;
                                }
                                else if(element2.name.str.equals("pageNO"))
                                {
                                    // The reply's pageNO replaces the one stored in the
                                    // transaction, and that is the page whose state is updated.
                                    pageNO = Integer.parseInt(element2.value.str);
                                    flags |= ATTR_PAGE_NO;
                                }
                                else if(element2.name.str.equals("questionAnswerID"))
                                {
                                    questionAnswerID = Long.parseLong(element2.value.str);
                                    flags |= ATTR_QUESTIONANSWER_ID;
                                }
                                else if(element2.name.str.equals("AnswerOriginalSaveFile"))
                                {
                                    answerOriginalSaveFile = element2.value.str;
                                    flags |= ATTR_ANSWERORIGINALSAVEFILE;
                                }
                                else if(element2.name.str.equals("AnswerAdjustSaveFile"))
                                {
                                    answerAdjustSaveFile = element2.value.str;
                                    flags |= ATTR_ANSWERADJUSTSAVEFILE;
                                }
                            }
                            
                            // Any missing bit marks the reply as incomplete. The break checks in
                            // both loops then skip any later ResCommitHomeworkSubmitBody elements.
                            if((flags & ATTR_HOMEWORK_ID) == 0)
                            {
                                errorFlag = 1;
                            }
                            if((flags & ATTR_USER_ID) == 0)
                            {
                                errorFlag = 1;
                            }
                            if((flags & ATTR_PAGE_NO) == 0)
                            {
                                errorFlag = 1;
                            }
                            if((flags & ATTR_QUESTIONANSWER_ID) == 0)
                            {
                                errorFlag = 1;
                            }
                            if((flags & ATTR_ANSWERORIGINALSAVEFILE) == 0)
                            {
                                errorFlag = 1;
                            }
                            if((flags & ATTR_ANSWERADJUSTSAVEFILE) == 0)
                            {
                                errorFlag = 1;
                            }
                            // An incomplete 200 reply is recorded as a failure (state 3) with code
                            // 200. This separates it from server-side error codes.
                            if(errorFlag != 0)
                            {
                                /*更新数据状态*/
                                DbInterface.setCommitHomeworkSubmitDataState(homework, 
                                   homeworkSubmit,
                                   pageNO,
                                   0, 
                                   null,
                                   null,
                                   3, 
                                   200);
                            }
                            else
                            {
                                /*更新数据状态*/
                                DbInterface.setCommitHomeworkSubmitDataState(homework, 
                                   homeworkSubmit,
                                   pageNO,
                                   questionAnswerID, 
                                   answerOriginalSaveFile,
                                   answerAdjustSaveFile,
                                   2, 
                                   200);
                            }
                        }
                    }
                }
            }
            
            // Reached after every 200 reply, parsed or not. The element list is freed before the
            // transaction is dropped.
            MyXml.printfMyXml(XmlDataBuffer, xmlElementList);
            MyXml.freeMyXml(xmlElementList);

            /*删除事务*/
            delTransaction(transaction.transactionID);
        }
        else
        {
            // The same message is shown when a reply's transaction ID has no registered
            // transaction. No data state is changed in that case.
            MyHandler.sendMessageTrans(401, "对不起,交作业失败,请重新交作业!");
        }
    }
    
}
