package com.ralvitec.packet;

import com.ralvitec.common.CommFuncs;
import com.ralvitec.common.MyHandler;

import java.util.ArrayList;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;


public class Transaction {

	/**
	 * Shared across threads. Readers and writers of this list and of its elements' request states
	 * must hold myquestionPaperLock. The list handler takes the write lock because it changes
	 * those states while iterating.
	 */
	public static ArrayList<DbInterface.DbQuestionPaper> myquestionPaperList = new ArrayList<DbInterface.DbQuestionPaper>();
	
	public static ReadWriteLock myquestionPaperLock = new ReentrantReadWriteLock();

	public int transactionID = 0;
	public Object param1 = null;
	public Object param2 = null;
	public Object param3 = null;
	public String reason = "";


	public static int buildSetStudentQuestionAnswerStateTransaction(DbInterface.DbHomework _dbHomework,DbInterface.DbHomeworkSubmit _dbHomeworkSubmit,int _questionItemSeq,long _questionAnswerID){
		
		// An ID is drawn even for the guest account, which then registers nothing, so guests leave
		// gaps in the ID sequence. The method returns 0 either way.
		int transID = getTransactionID();
		int transactionType = 1;
		String command = "SETSTUDENTQUESTIONANSWERSTATE";
		
		
		// The guest account sends no request and stores no transaction, so no response handler
		// runs for it.
		if (NetInterface.userAccount.equals("guest") != true){
			
			StringBuilder contentBuild = new StringBuilder(1024);
			
			contentBuild.append("<SetCommitHomeworkQuestionAnswer>");
			contentBuild.append("<questionAnswerID>" + _questionAnswerID + "</questionAnswerID>");
			contentBuild.append("<userID>" + _dbHomeworkSubmit.userID + "</userID>");
			contentBuild.append("</SetCommitHomeworkQuestionAnswer>");

					
			String content = contentBuild.toString();
			
			StringBuilder builder = new StringBuilder(1024);
			builder.append("GET MainServer HTTP/1.1\r\n");
			builder.append("ClientType: " + NetInterface.clientType + "\r\n");
			builder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
			builder.append("Command: " + command + "\r\n" );
			builder.append("Trans: " + transID + "\r\n" );
			builder.append("ContentType: HTML\r\n");
			// The value is a byte count in the platform default charset, not a character count. A
			// two-character name such as "作业" is 6 bytes in UTF-8. Changing the charset used for
			// the body must change this count to match.
			builder.append("ContentLength: " + content.getBytes().length + "\r\n");
			// The empty line ends the header block, and the body follows directly.
			builder.append("\r\n");
			builder.append(content);
			
			// The order of param1..param3 is the contract with
			// processSetStudentQuestionAnswerStateTransaction: homework, submit record, then the
			// item sequence boxed to Integer.
			Transaction.addTransactionWithParam(transID, transactionType, command, builder.toString(), 
					_dbHomework,
					_dbHomeworkSubmit,
					_questionItemSeq,
					null);
		}
	
		
		return 0;
	}
	

	
	public static void processSetStudentQuestionAnswerStateTransaction(NetPacket netPacket){

		NetPacket.PacketTrans packetTrans = (NetPacket.PacketTrans)(netPacket.transHdr.additional);
				
		Transaction transaction = Transaction.getTransaction(packetTrans.transID);
		
		if (transaction != null){
			
			// The casts rely on the build order. param3 is unboxed below, so it must be a non-null
			// Integer or this throws.
			DbInterface.DbHomework dbHomework = (DbInterface.DbHomework)(transaction.param1);
			DbInterface.DbHomeworkSubmit dbHomeworkSubmit = (DbInterface.DbHomeworkSubmit)(transaction.param2);
			((Integer)(transaction.param3)).intValue();
			
			// Any response code other than the exact string "200" counts as failure.
			if (netPacket.resCode.str.equals("200") != true){
				
				MyHandler.sendMessageTrans(401,"对不起,交作业失败,请重新交作业!");
			}else{
				
				//这里设置已经交作业标志
				if (dbHomeworkSubmit.state == 0){
					// Only state 0 is promoted to 1. Any other value is left as it is, so a later
					// state is never lowered.
					dbHomeworkSubmit.state = 1;
				}
				
				MyHandler.sendMessage(400);
			}
			
			// The transaction is removed on both outcomes. A second response with the same ID then
			// finds nothing and takes the failure branch below.
			Transaction.delTransaction(transaction.transactionID);
			
		}else{
			// An unknown or already removed transaction ID is reported to the user as a failed
			// submission.
			MyHandler.sendMessageTrans(401,"对不起,交作业失败,请重新交作业!");
		}
		
	}	

	
	
	public static int buildGetHomeworkItemClassTotalTransaction(DbInterface.DbHomework dbHomework,DbInterface.DbHomeworkSubmit dbHomeworkSubmit){
		
		
		int transID = getTransactionID();
		int transactionType = 1;
		String command = "GETHOMEWORKITEMCLASSTOTAL";
		
		
		if (NetInterface.userAccount.equals("guest") != true){
			
			StringBuilder contentBuild = new StringBuilder(1024);
			
			contentBuild.append("<HomeworkItemClassTotal>");
			contentBuild.append("<homeworkID>" + dbHomework.homeworkID + "</homeworkID>");
			contentBuild.append("</HomeworkItemClassTotal>");
					
			String content = contentBuild.toString();
			
			StringBuilder builder = new StringBuilder(1024);
			builder.append("GET MainServer HTTP/1.1\r\n");
			builder.append("ClientType: " + NetInterface.clientType + "\r\n");
			builder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
			builder.append("Command: " + command + "\r\n" );
			builder.append("Trans: " + transID + "\r\n" );
			builder.append("ContentType: HTML\r\n");
			builder.append("ContentLength: " + content.getBytes().length + "\r\n");
			builder.append("\r\n");
			builder.append(content);
			
			Transaction.addTransactionWithParam(transID, transactionType, command, builder.toString(), 
					dbHomework,
					dbHomeworkSubmit,
					null,
					null);

			// 1 marks the request as sent. The handler later sets 2 on success or 3 on failure.
			// For guests the state stays unchanged.
			dbHomework.getQuestionItemClassTotalState = 1;
		}
	
		
		return 0;
	}
	

	
	public static void processGetHomeworkItemClassTotalTransaction(NetPacket netPacket){

		ArrayList<MyXml.MyXmlElement> xmlRootList = new ArrayList<MyXml.MyXmlElement>();
		
		int bError = 0;
		
		NetPacket.PacketTrans packetTrans = (NetPacket.PacketTrans)(netPacket.transHdr.additional);
				
		Transaction transaction = Transaction.getTransaction(packetTrans.transID);
		if (transaction == null){
			// With no matching transaction, message 403 carries null, so its receiver must cope
			// with a null object.
			MyHandler.sendMessageTrans(403,null);
		}else{
			
			DbInterface.DbHomework dbHomework = (DbInterface.DbHomework)(transaction.param1);
			DbInterface.DbHomeworkSubmit dbHomeworkSubmit = (DbInterface.DbHomeworkSubmit)(transaction.param2);
			
			if ((dbHomework == null) || (dbHomeworkSubmit == null)){
				transaction.reason = "对不起,获取作业分析失败,请稍后再获取!";
				MyHandler.sendMessageTrans(403,transaction);
			}else{
			
				if (netPacket.resCode.str.equals("200") != true){
					
					dbHomework.getQuestionItemClassTotalState = 3;
					transaction.reason = "对不起,获取作业分析失败,请稍后再获取!";
					MyHandler.sendMessageTrans(403,transaction);
				}else{
					
					// The body is copied out of the shared packet buffer: body.len bytes starting
					// at body.offset.
					byte []xmlMsg = new byte[netPacket.body.len];
					
					CommFuncs.memcpy(netPacket.msg, xmlMsg, netPacket.body.offset, netPacket.body.len);
	
					
					int ret = MyXml.parseMyXml(xmlMsg,xmlRootList);
					if (ret == 0){
						
						// Every loop level also tests bError, so parsing stops at the first
						// rejected or unstored row.
						for (int i=0;i<xmlRootList.size() && (bError == 0);i++){
				
							MyXml.MyXmlElement element1 = xmlRootList.get(i);
					
							if (element1.name.str.equals("HOMEWORKITEMCLASSTOTAL")){
					
								if (element1.childList != null){
					
									for (int j=0;j<element1.childList.size() && (bError == 0);j++){
						
										MyXml.MyXmlElement element2 = element1.childList.get(j);
						
										if (element2.name.str.equals("line")){
							
											if (element2.childList != null){
								
												long homeworkID = 0;
												long classID = 0;
												String className = "";
												long questionItemID = 0;
												long questionID = 0;
												long rootQuestionID = 0;
												int itemSeq = 0;
												float fullScore = 0.0f;
												float maxScore = 0.0f;
												float minScore = 0.0f;
												float averageScore = 0.0f;
												int correctUsers = 0;
												int halfUsers = 0;
												int errorUsers = 0;
												float scoreRate = 0.0f;
												float lossRate = 0.0f;
												int fullScoreStudents = 0;
												int zeroScoreStudents = 0;
												float fullScoreRate = 0.0f;
												float zeroScoreRate = 0.0f;

												
												
												// Each of the 20 fields sets its own bit, 0x1
												// through 0x80000. A row is accepted only when all
												// are set, which means paraFlag == 0xFFFFF. Unknown
												// tags are ignored, and a repeated tag keeps its
												// last value. A malformed number makes parseLong,
												// parseInt or parseFloat throw
												// NumberFormatException, which this method does not
												// catch.
												int paraFlag = 0;
										
												for (int k=0;(k<element2.childList.size()) && (bError == 0);k++){
									
													MyXml.MyXmlElement element3 = element2.childList.get(k);
									
													
													if (element3.name.str.equals("homeworkID")){
														homeworkID = Long.parseLong(element3.value.str);
														paraFlag |= 0x00000001;
													}else if (element3.name.str.equals("classID")){
														classID = Long.parseLong(element3.value.str);
														paraFlag |= 0x00000002;
													}else if (element3.name.str.equals("className")){
														className = element3.value.str;
														paraFlag |= 0x00000004;
													}else if (element3.name.str.equals("questionItemID")){
														questionItemID = Long.parseLong(element3.value.str);
														paraFlag |= 0x00000008;
													}else if (element3.name.str.equals("questionID")){
														questionID = Long.parseLong(element3.value.str);
														paraFlag |= 0x00000010;
													}else if (element3.name.str.equals("itemSeq")){
														itemSeq = Integer.parseInt(element3.value.str);
														paraFlag |= 0x00000020;
													}else if (element3.name.str.equals("fullScore")){
														fullScore = Float.parseFloat(element3.value.str);
														paraFlag |= 0x00000040;
													}else if (element3.name.str.equals("maxScore")){
														maxScore = Float.parseFloat(element3.value.str);
														paraFlag |= 0x00000080;
													}else if (element3.name.str.equals("minScore")){
														minScore = Float.parseFloat(element3.value.str);
														paraFlag |= 0x00000100;
													}else if (element3.name.str.equals("averageScore")){
														averageScore = Float.parseFloat(element3.value.str);
														paraFlag |= 0x00000200;
													}else if (element3.name.str.equals("correctUsers")){
														correctUsers = Integer.parseInt(element3.value.str);
														paraFlag |= 0x00000400;
													}else if (element3.name.str.equals("errorUsers")){
														errorUsers = Integer.parseInt(element3.value.str);
														paraFlag |= 0x00000800;
													}else if (element3.name.str.equals("scoreRate")){
														scoreRate = Float.parseFloat(element3.value.str);
														paraFlag |= 0x00001000;
													}else if (element3.name.str.equals("lossRate")){
														lossRate = Float.parseFloat(element3.value.str);
														paraFlag |= 0x00002000;
													}else if (element3.name.str.equals("fullScoreRate")){
														fullScoreRate = Float.parseFloat(element3.value.str);
														paraFlag |= 0x00004000;
													}else if (element3.name.str.equals("zeroScoreRate")){
														zeroScoreRate = Float.parseFloat(element3.value.str);
														paraFlag |= 0x00008000;
													}else if (element3.name.str.equals("fullScoreStudents")){
														fullScoreStudents = Integer.parseInt(element3.value.str);
														paraFlag |= 0x00010000;
													}else if (element3.name.str.equals("zeroScoreStudents")){
														zeroScoreStudents = Integer.parseInt(element3.value.str);
														paraFlag |= 0x00020000;
													}else if (element3.name.str.equals("halfUsers")){
														halfUsers = Integer.parseInt(element3.value.str);
														paraFlag |= 0x00040000;
													}else if (element3.name.str.equals("rootQuestionID")){
														rootQuestionID = Long.parseLong(element3.value.str);
														paraFlag |= 0x00080000;
													}													
												}
										
												if (
														((paraFlag & 0x00000001) == 0)
														|| ((paraFlag & 0x00000002) == 0)
														|| ((paraFlag & 0x00000004) == 0)
														|| ((paraFlag & 0x00000008) == 0)
														|| ((paraFlag & 0x00000010) == 0)
														|| ((paraFlag & 0x00000020) == 0)
														|| ((paraFlag & 0x00000040) == 0)
														|| ((paraFlag & 0x00000080) == 0)
														|| ((paraFlag & 0x00000100) == 0)
														|| ((paraFlag & 0x00000200) == 0)
														|| ((paraFlag & 0x00000400) == 0)
														|| ((paraFlag & 0x00000800) == 0)
														|| ((paraFlag & 0x00001000) == 0)
														|| ((paraFlag & 0x00002000) == 0)
														|| ((paraFlag & 0x00004000) == 0)
														|| ((paraFlag & 0x00008000) == 0)
														|| ((paraFlag & 0x00010000) == 0)
														|| ((paraFlag & 0x00020000) == 0)
														|| ((paraFlag & 0x00040000) == 0)
														|| ((paraFlag & 0x00080000) == 0)														
														){
													// Rows stored before the rejected one stay stored.
													// Only the state and the message report the failure.
													System.out.println("ERROR at processGetHomeworkItemClassTotalTransaction invalid packet");										
													dbHomework.getQuestionItemClassTotalState = 3;
													bError = 1;				
												}else{
													if (DbInterface.setHomeworkItemClassTotal(dbHomework,homeworkID,classID,className,questionItemID,questionID,rootQuestionID,itemSeq,fullScore,maxScore,minScore,averageScore,correctUsers,halfUsers,errorUsers,scoreRate,lossRate,fullScoreStudents,zeroScoreStudents,fullScoreRate,zeroScoreRate) == null){
														dbHomework.getQuestionItemClassTotalState = 3;
														bError = 1;
													}									
												}
											}
										}
									}
								}
							}
						}
					}		
						
					// The tree is freed only after printing, since printing reads it. Both calls
					// run even when parsing failed.
					MyXml.printfMyXml(xmlMsg, xmlRootList);
					MyXml.freeMyXml(xmlRootList);
					// Only row errors set bError. A parse failure, or a reply without a
					// HOMEWORKITEMCLASSTOTAL element, still ends here as success (state 2, message
					// 402).
					if (bError == 0){
						dbHomework.getQuestionItemClassTotalState = 2;
						MyHandler.sendMessageTrans(402,transaction);
					}else{
						dbHomework.getQuestionItemClassTotalState = 3;
						transaction.reason = "对不起,获取作业分析失败,请稍后再获取!";
						MyHandler.sendMessageTrans(403,transaction);
					}
				}
			}
		}
	}
	
	
	
	
	/**
	 * No parameters are attached to this transaction. The response handler works from the reply
	 * body and the shared paper list only.
	 */
	public static int buildGetMyQuestionPaperListTransaction(
		String setName,
		long userID,
		long courseID,
		long gradeID,
		int begRecord,
		int endRecord
		){
	
		// myquestionPaper transaction
		int transID = getTransactionID();
		int transactionType = 1;
		String command = "GETMYQUESTIONPAPERLIST";
		
		if (NetInterface.userAccount.equals("guest") != true){
			
			StringBuilder contentBuild = new StringBuilder(1024);
			contentBuild.append("<MyQuestionPaper>");
			contentBuild.append("<name>" + setName + "</name>");
			contentBuild.append("<userID>" + userID + "</userID>");
			contentBuild.append("<courseID>" + courseID + "</courseID>");
			contentBuild.append("<gradeID>" + gradeID + "</gradeID>");
			contentBuild.append("<begRecord>" + begRecord + "</begRecord>");
			contentBuild.append("<endRecord>" + endRecord + "</endRecord>");
			contentBuild.append("</MyQuestionPaper>");
			String content = contentBuild.toString();
			
			StringBuilder builder = new StringBuilder(1024);
			builder.append("GET MainServer HTTP/1.1\r\n");
			builder.append("ClientType: " + NetInterface.clientType + "\r\n");
			builder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
			builder.append("Command: " + command + "\r\n" );
			builder.append("Trans: " + transID + "\r\n" );
			builder.append("ContentType: HTML\r\n");
			// setName is placed into the body exactly as given. A non-ASCII name makes this byte
			// count larger than content.length().
			builder.append("ContentLength: " + content.getBytes().length + "\r\n");
			builder.append("\r\n");
			builder.append(content);
	
			Transaction.addTransaction(transID, transactionType, command, builder.toString());
		}
		
		return 0;
	}	
		
	
	
	/**
	 * The response code is not checked here. The body is parsed whatever the code, and the
	 * transaction is looked up only after all follow-up requests are built.
	 */
	public static void processGetMyQuestionPaperListTransaction(NetPacket netPacket){

		ArrayList<MyXml.MyXmlElement> xmlRootList = new ArrayList<MyXml.MyXmlElement>();
		
		int bError = 0;
		
		byte []xmlMsg = new byte[netPacket.body.len];
		
		CommFuncs.memcpy(netPacket.msg, xmlMsg, netPacket.body.offset, netPacket.body.len);

		
		int ret = MyXml.parseMyXml(xmlMsg,xmlRootList);
		if (ret == 0){
			
			for (int i=0;i<xmlRootList.size() && (bError == 0);i++){
	
				MyXml.MyXmlElement element1 = xmlRootList.get(i);
		
				if (element1.name.str.equals("MYQUESTIONPAPERBODY")){
		
					if (element1.childList != null){
		
						for (int j=0;j<element1.childList.size() && (bError == 0);j++){
			
							MyXml.MyXmlElement element2 = element1.childList.get(j);
			
							if (element2.name.str.equals("line")){
				
								if (element2.childList != null){
					
									long questionPaperID = 0;
									String questionPaperName = "";
									long questionCardID = 0;
									long courseID = 0;
									String courseName = "";
									long gradeID = 0;
									String gradeName = "";
									long userID = 0;
									String setName = "";
									String createTime = "";
									int pages = 0;
									int supportState = 0;
									
									// Twelve required fields, bits 0x1 through 0x800. A row is
									// accepted only when paraFlag == 0xFFF. Repeated tags
									// overwrite and unknown tags are ignored.
									int paraFlag = 0;
							
									for (int k=0;(k<element2.childList.size()) && (bError == 0);k++){
						
										MyXml.MyXmlElement element3 = element2.childList.get(k);
						
										
										if (element3.name.str.equals("questionPaperID")){
											questionPaperID = Long.parseLong(element3.value.str);
											paraFlag |= 0x00000001;
										}else if (element3.name.str.equals("questionPaperName")){
											questionPaperName = element3.value.str;
											paraFlag |= 0x00000002;
										}else if (element3.name.str.equals("questionCardID")){
											questionCardID = Long.parseLong(element3.value.str);
											paraFlag |= 0x00000004;
										}else if (element3.name.str.equals("courseID")){
											courseID = Long.parseLong(element3.value.str);
											paraFlag |= 0x00000008;
										}else if (element3.name.str.equals("courseName")){
											courseName = element3.value.str;
											paraFlag |= 0x00000010;
										}else if (element3.name.str.equals("gradeID")){
											gradeID = Long.parseLong(element3.value.str);
											paraFlag |= 0x00000020;
										}else if (element3.name.str.equals("gradeName")){
											gradeName = element3.value.str;
											paraFlag |= 0x00000040;
										}else if (element3.name.str.equals("userID")){
											userID = Long.parseLong(element3.value.str);
											paraFlag |= 0x00000080;
										}else if (element3.name.str.equals("setName")){
											setName = element3.value.str;
											paraFlag |= 0x00000100;
										}else if (element3.name.str.equals("createTime")){
											createTime = element3.value.str;
											paraFlag |= 0x00000200;
										}else if (element3.name.str.equals("pages")){
											pages = Integer.parseInt(element3.value.str);
											paraFlag |= 0x00000400;
										}else if (element3.name.str.equals("supportState")){
											supportState = Integer.parseInt(element3.value.str);
											paraFlag |= 0x00000800;
										}										
									}
							
									if (
											((paraFlag & 0x00000001) == 0)
											|| ((paraFlag & 0x00000002) == 0)
											|| ((paraFlag & 0x00000004) == 0)
											|| ((paraFlag & 0x00000008) == 0)
											|| ((paraFlag & 0x00000010) == 0)
											|| ((paraFlag & 0x00000020) == 0)
											|| ((paraFlag & 0x00000040) == 0)
											|| ((paraFlag & 0x00000080) == 0)
											|| ((paraFlag & 0x00000100) == 0)
											|| ((paraFlag & 0x00000200) == 0)
											|| ((paraFlag & 0x00000400) == 0)
											|| ((paraFlag & 0x00000800) == 0)
											){
										System.out.println("ERROR at processGetMyQuestionPaperListTransaction invalid packet");					
										bError = 1;				
									}else{
										// save myquestionpaper to db
										if (DbInterface.addMyQuestionPaper(
												questionPaperID,
												questionPaperName,
												questionCardID,
												courseID,
												courseName,
												gradeID,
												gradeName,
												userID,
												setName,
												createTime,
												pages,
												supportState) == null){
											// A null result from addMyQuestionPaper means the row
											// was not stored, and parsing stops.
											bError = 1;
										}
										
									}
								}
							}
						}
					}
				}
			}
		}


		MyXml.printfMyXml(xmlMsg, xmlRootList);
		MyXml.freeMyXml(xmlRootList);
					
					
		// build question card info transaction
		ArrayList<Long> questionCardIDList = new ArrayList<Long>();
		ArrayList<Long> questionPaperIDList = new ArrayList<Long>();
		
		
		// The write lock is held across all follow-up build calls and the state changes. It is
		// released only at the unlock below.
		myquestionPaperLock.writeLock().lock();
		for (int j=0;j<myquestionPaperList.size();j++){					
		
			DbInterface.DbQuestionPaper dbQuestionPaper = myquestionPaperList.get(j);
			
			// State 0 (never requested) and 3 (failed) are both queued for another request, and
			// state 1 is skipped. The same rule applies to question cards below.
			if (dbQuestionPaper.getAnswerCardState == 0 || dbQuestionPaper.getAnswerCardState == 3){
				questionPaperIDList.add(dbQuestionPaper.questionPaperID);
			}							
		}
			
		for (int j=0;j<myquestionPaperList.size();j++){					
			
			DbInterface.DbQuestionPaper dbQuestionPaper = myquestionPaperList.get(j);
			
			if (dbQuestionPaper.getQuestionCardState == 0 || dbQuestionPaper.getQuestionCardState == 3){

				// One question-card request is sent per paper, each carrying a single ID.
				questionCardIDList.clear();
				questionCardIDList.add(dbQuestionPaper.questionCardID);
				buildGetQuestionPaperQuestionCardInfoTransaction(questionCardIDList);
				// The state is set to 1 right after the build call, whatever that call returned.
				dbQuestionPaper.getQuestionCardState = 1;			
			}							
		}
			
		// All pending answer cards go out in one batched request. Their states move to 1 only if
		// that build returns 0. Otherwise they stay 0 or 3 and are requested again on the next
		// list reply.
		if (questionPaperIDList.size() > 0){	
		  if (buildGetQuestionPaperQuestionAnswerCardTransaction(questionPaperIDList,NetInterface.userID,0) == 0){
			
			
				for (int j=0;j<myquestionPaperList.size();j++){					
					
					DbInterface.DbQuestionPaper dbQuestionPaper = myquestionPaperList.get(j);
					
					if (dbQuestionPaper.getAnswerCardState == 0 || dbQuestionPaper.getAnswerCardState == 3){
						dbQuestionPaper.getAnswerCardState = 1;
					}			
					
					if (dbQuestionPaper.getQuestionCardState == 0 || dbQuestionPaper.getQuestionCardState == 3){
						dbQuestionPaper.getQuestionCardState = 1;
					}			
				}							
			
			}
		}
		
		myquestionPaperLock.writeLock().unlock();				
		
		NetPacket.PacketTrans packetTrans = (NetPacket.PacketTrans)(netPacket.transHdr.additional);
		
		// If the transaction is unknown, no message is sent, although the papers were already
		// stored and follow-up requests issued.
		Transaction transaction = Transaction.getTransaction(packetTrans.transID);
					
		if (transaction != null){
			
			// Message 102 tells the receiver the list reply has been processed.
			MyHandler.sendMessageTrans(102,transaction);
		}		
	}
	
}
