package com.ralvitec.packet;

import com.ralvitec.common.CommFuncs;
import com.ralvitec.common.MyHandler;
import com.ralvitec.packet.DbInterface.DbHomework;
import com.ralvitec.packet.DbInterface.DbQuestionCard;
import com.ralvitec.packet.DbInterface.DbQuestionCardItem;
import com.ralvitec.packet.DbInterface.DbQuestionCardLine;
import com.ralvitec.packet.DbInterface.DbQuestionCardSelect;
import com.ralvitec.packet.MyXml.MyXmlElement;

import java.util.ArrayList;

public class Transaction {
	
	/**
	 * ID under which the request is stored; replies are matched to it.
	 */
	public int transactionID = 0;
	/**
	 * For question-card requests this holds the ArrayList<Long> of requested IDs.
	 */
	public Object param1 = null;
	/**
	 * For question-card requests this is an Integer process type of 1, 2 or 3, and it is unboxed
	 * when the reply is handled.
	 */
	public Object param2 = null;
	/**
	 * Read as a DbHomework and used only when the process type is 3.
	 */
	public Object param3 = null;
	
	public static int buildGetQuestionPaperQuestionCardInfoTransaction(ArrayList<Long> questionCardIDList) {
		int transactionID = Transaction.getTransactionID();
		int transactionType = 1;
		String command = "GETHOMEWORKQUESTIONCARDINFO";
		// For the guest account nothing is sent or registered, yet the method still returns 0. The
		// transaction ID drawn above is then left unused.
		if (!NetInterface.userAccount.equals("guest")) {
			StringBuilder sbBody = new StringBuilder(1024);
			sbBody.append("<HomeworkQuestionCard>");
			// The count goes before the IDs. An empty list produces questionCardIDLen 0 and no
			// questionCardID elements.
			sbBody.append("<questionCardIDLen>" + questionCardIDList.size() + "</questionCardIDLen>");
			for (int i = 0; i < questionCardIDList.size(); i++) {
				sbBody.append("<questionCardID>" + String.valueOf(questionCardIDList.get(i)) + "</questionCardID>");
			}
			sbBody.append("</HomeworkQuestionCard>");
			
			String body = sbBody.toString();
			
			StringBuilder builder = new StringBuilder(1024);
			builder.append("GET MainServer HTTP/1.1\r\n");
			builder.append("ClientType: " + NetInterface.clientType + "\r\n");
			builder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
			builder.append("Command: " + command + "\r\n");
			// The reply carries this ID back, and the processing side uses it to find the stored
			// parameters.
			builder.append("Trans: " + transactionID + "\r\n");
			builder.append("ContentType: HTML\r\n");
			// The length is counted in bytes of the encoded body, not in characters. For one ID of
			// 12 the body is
			// <HomeworkQuestionCard><questionCardIDLen>1</questionCardIDLen><questionCardID>12</questionCardID></HomeworkQuestionCard>,
			// so this header reads ContentLength: 120.
			builder.append("ContentLength: " + body.getBytes().length + "\r\n");
			// The empty line ends the headers; the body follows with no separator.
			builder.append("\r\n");
			builder.append(body);
			
			// param1 holds the requested IDs so a failure can mark exactly these cards, and param2
			// = 2 selects the question-paper branch when the reply is processed. param3 stays null
			// because only processType 3 reads a homework from it.
			Transaction.addTransactionWithParam(transactionID, transactionType, command, builder.toString(), questionCardIDList, 2, null, null);
		}
		return 0;
	}

	/**
	 * Handles the reply to a question-card request. It fills four lists (cards, lines, items,
	 * selects) only when every line is complete, then stores them according to the process type
	 * saved with the request.
	 */
	public static void processGetHomeworkQuestionCardInfoTransaction(NetPacket packet) {
		ArrayList<MyXmlElement> rootList = new ArrayList<MyXmlElement>();
		ArrayList<DbQuestionCard> questionCardList = new ArrayList<DbQuestionCard>();
		ArrayList<DbQuestionCardLine> questionCardLineList = new ArrayList<DbQuestionCardLine>();
		ArrayList<DbQuestionCardItem> questionCardItemList = new ArrayList<DbQuestionCardItem>();
		ArrayList<DbQuestionCardSelect> questionCardSelectList = new ArrayList<DbQuestionCardSelect>();
		
		int err = 0;
		// Any response code other than "200" marks every requested card ID as failed, for
		// whichever process type registered the request. If no transaction matches the ID, the
		// reply is ignored.
		if (!packet.resCode.str.equals("200")) {
			Transaction trans = Transaction.getTransaction(((NetPacket.PacketTrans) packet.transHdr.additional).transID);
			if (trans != null) {
				@SuppressWarnings("unchecked")
				ArrayList<Long> questionCardIDList = (ArrayList<Long>)trans.param1;
				int processType = (Integer)trans.param2;
				if (processType == 1) {
					DbInterface.setGetHomeworkQuestionCardingError(questionCardIDList);
				} else if (processType == 2) {
					DbInterface.setGetQuestionPaperQuestionCardingError(questionCardIDList);
				} else if (processType == 3) {
					DbInterface.setGetCorrectHomeworkQuestionCardingError(questionCardIDList);
				}
				Transaction.delTransaction(trans.transactionID);
			}
		} else {
			// Parsing works on a separate array that is exactly the body length, taken from the
			// packet at body.offset.
			byte msg[] = new byte[packet.body.len];
            CommFuncs.memcpy(packet.msg, msg, packet.body.offset, packet.body.len);
            
            int ret = MyXml.parseMyXml(msg, rootList);
			if (ret == 0) {
				// Every nested loop also tests err == 0, so the first incomplete line stops all
				// parsing. The partly filled lists are then never stored.
				for (int i = 0; i < rootList.size() && err == 0; i++) {
				    MyXmlElement root = rootList.get(i);
				    if (root.name.str.equals("QUESTIONCARDBODY")) {
				    	// A QUESTIONCARDBODY with no children adds nothing and is not an error.
				    	if (root.childList == null) {
				    		continue;
				    	}
					    
				    	for (int j = 0; j < root.childList.size() && err == 0; j++) {
				    		MyXmlElement rootChild = root.childList.get(j);
				    		// Sections without lines are skipped, so a reply may leave out any of
				    		// the four sections.
				    		if (rootChild.childList == null) {
					    		continue;
					    	}
					    	
				    		if (rootChild.name.str.equals("QUESTIONCARD")) {
					    		long questionCardID = 0;
					    		int cardType = 0;
					    		long questionPaperID = 0;
					    		String questionPaperName = new String();
					    		int pages = 0;
					    		String saveFile = new String();
					    		long fileSize = 0;
					    		String checkSum = new String();
					    		int para_flag = 0;
					    		
					    		for (int jj = 0; jj < rootChild.childList.size() && err == 0; jj++) {
					    			MyXmlElement element = rootChild.childList.get(jj);
					    			if (element.name.str.equals("line")) {
					    				// A line element with no children is skipped rather than
					    				// counted as incomplete.
					    				if (element.childList == null) {
								    		continue;
								    	}
					    				
					    				// Values and flags are reset for each line, so a field
					    				// missing from this line can't be filled in from the one
					    				// before it.
					    				questionCardID = 0;
							    		cardType = 0;
							    		questionPaperID = 0;
							    		questionPaperName = new String();
							    		pages = 0;
							    		saveFile = new String();
							    		fileSize = 0;
							    		checkSum = new String();
							    		para_flag = 0;
							    		
							    		for (int k = 0; k < element.childList.size() && err == 0; k++) {
							    			MyXmlElement child = element.childList.get(k);
							    			if (child.name.str.equals("questionCardID")) {
							    				questionCardID = Long.parseLong(child.value.str);
							    				// Each recognised tag sets its own bit, and unknown
							    				// tags are ignored. If a tag repeats, the later
							    				// value wins and the bit stays set.
							    				para_flag |= 0x00000001;
							    			} else if (child.name.str.equals("cardType")) {
							    				cardType = Integer.parseInt(child.value.str);
							    				para_flag |= 0x00000002;
							    			} else if (child.name.str.equals("questionPaperID")) {
							    				questionPaperID = Long.parseLong(child.value.str);
							    				para_flag |= 0x00000004;
							    			} else if (child.name.str.equals("questionPaperName")) {
							    				questionPaperName = child.value.str;
							    				para_flag |= 0x00000008;
							    			} else if (child.name.str.equals("pages")) {
							    				pages = Integer.parseInt(child.value.str);
							    				para_flag |= 0x00000010;
							    			} else if (child.name.str.equals("saveFile")) {
							    				saveFile = child.value.str;
							    				para_flag |= 0x00000020;
							    			} else if (child.name.str.equals("fileSize")) {
							    				fileSize = Long.parseLong(child.value.str);
							    				para_flag |= 0x00000040;
							    			} else if (child.name.str.equals("checkSum")) {
							    				checkSum = child.value.str;
							    				para_flag |= 0x00000080;
							    			}
							    		}
							    		
							    		// The line is kept only when all eight bits are set
							    		// (para_flag == 0xFF). One missing field rejects the whole
							    		// response.
							    		if ((para_flag & 0x00000001) != 0 &&
							    				(para_flag & 0x00000002) != 0 &&
							    				(para_flag & 0x00000004) != 0 &&
							    				(para_flag & 0x00000008) != 0 &&
							    				(para_flag & 0x00000010) != 0 &&
							    				(para_flag & 0x00000020) != 0 &&
							    				(para_flag & 0x00000040) != 0 &&
							    				(para_flag & 0x00000080) != 0) {
							    			DbInterface.addDbQuestionCard(questionCardList,
							    					questionCardID, cardType, questionPaperID, 
							    					questionPaperName, pages, saveFile, fileSize, checkSum);
							    		} else {
							    			// Setting err here routes the whole reply to the error
							    			// branch, so every requested ID is marked as failed
							    			// and none of the cards parsed so far are stored.
							    			err = 1;
							    			System.out.println("ERROR at processGetHomeworkQuestionCardInfoTransaction() invalid packet");
							    		}
					    			}
					    		}
					    	} else if (rootChild.name.str.equals("QUESTIONCARDLINE")) {
					    		long questionCardLineID = 0;
					    		long questionCardID = 0;
					    		int itemType = 0;
					    		int pageNO = 0;
					    		int begLineNO = 0;
					    		int endLineNO = 0;
					    		int areaLeft = 0;
					    		int areaTop = 0;
					    		int areaWidth = 0;
					    		int areaHeight = 0;
					    		int para_flag = 0;
					    		
					    		for (int jj = 0; jj < rootChild.childList.size() && err == 0; jj++) {
					    			MyXmlElement element = rootChild.childList.get(jj);
					    			if (element.name.str.equals("line")) {
					    				if (element.childList == null) {
								    		continue;
								    	}
					    				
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
							    		para_flag = 0;
							    		
							    		for (int k = 0; k < element.childList.size() && err == 0; k++) {
							    			MyXmlElement child = element.childList.get(k);
							    			if (child.name.str.equals("questionCardLineID")) {
							    				questionCardLineID = Long.parseLong(child.value.str);
							    				para_flag |= 0x00000001;
							    			} else if (child.name.str.equals("questionCardID")) {
							    				questionCardID = Long.parseLong(child.value.str);
							    				para_flag |= 0x00000002;
							    			} else if (child.name.str.equals("itemType")) {
							    				itemType = Integer.parseInt(child.value.str);
							    				para_flag |= 0x00000004;
							    			} else if (child.name.str.equals("pageNO")) {
							    				pageNO = Integer.parseInt(child.value.str);
							    				para_flag |= 0x00000008;
							    			} else if (child.name.str.equals("begLineNO")) {
							    				begLineNO = Integer.parseInt(child.value.str);
							    				para_flag |= 0x00000010;
							    			} else if (child.name.str.equals("endLineNO")) {
							    				endLineNO = Integer.parseInt(child.value.str);
							    				para_flag |= 0x00000020;
							    			} else if (child.name.str.equals("areaLeft")) {
							    				areaLeft = Integer.parseInt(child.value.str);
							    				para_flag |= 0x00000040;
							    			} else if (child.name.str.equals("areaTop")) {
							    				areaTop = Integer.parseInt(child.value.str);
							    				para_flag |= 0x00000080;
							    			} else if (child.name.str.equals("areaWidth")) {
							    				areaWidth = Integer.parseInt(child.value.str);
							    				para_flag |= 0x00000100;
							    			} else if (child.name.str.equals("areaHeight")) {
							    				areaHeight = Integer.parseInt(child.value.str);
							    				para_flag |= 0x00000200;
							    			}
							    		}
							    		
							    		// All ten bits must be set (para_flag == 0x3FF).
							    		if ((para_flag & 0x00000001) != 0 &&
							    				(para_flag & 0x00000002) != 0 &&
							    				(para_flag & 0x00000004) != 0 &&
							    				(para_flag & 0x00000008) != 0 &&
							    				(para_flag & 0x00000010) != 0 &&
							    				(para_flag & 0x00000020) != 0 &&
							    				(para_flag & 0x00000040) != 0 &&
							    				(para_flag & 0x00000080) != 0 &&
							    				(para_flag & 0x00000100) != 0 &&
							    				(para_flag & 0x00000200) != 0) {
							    			DbInterface.addDbQuestionCardLine(questionCardLineList,
							    					questionCardLineID, questionCardID, itemType, 
							    					pageNO, begLineNO, endLineNO, areaLeft, areaTop,
							    					areaWidth, areaHeight);
							    		} else {
							    			err = 1;
							    			System.out.println("ERROR at processGetHomeworkQuestionCardInfoTransaction() invalid packet");
							    		}
					    			}
					    		}
					    	} else if (rootChild.name.str.equals("QUESTIONCARDITEM")) {
					    		long questionCardItemID = 0;
					    		long questionCardLineID = 0;
					    		long questionCardID = 0;
					    		long questionItemID = 0;
					    		int areaLeft = 0;
					    		int areaTop = 0;
					    		int areaWidth = 0;
					    		int areaHeight = 0;
					    		int itemSeq = 0;
					    		int para_flag = 0;
					    		
					    		for (int jj = 0; jj < rootChild.childList.size() && err == 0; jj++) {
					    			MyXmlElement element = rootChild.childList.get(jj);
					    			if (element.name.str.equals("line")) {
					    				if (element.childList == null) {
								    		continue;
								    	}
					    				
					    				questionCardItemID = 0;
							    		questionCardLineID = 0;
							    		questionCardID = 0;
							    		questionItemID = 0;
							    		areaLeft = 0;
							    		areaTop = 0;
							    		areaWidth = 0;
							    		areaHeight = 0;
							    		itemSeq = 0;
							    		para_flag = 0;
							    		
							    		for (int k = 0; k < element.childList.size() && err == 0; k++) {
							    			MyXmlElement child = element.childList.get(k);
							    			if (child.name.str.equals("questionCardItemID")) {
							    				questionCardItemID = Long.parseLong(child.value.str);
							    				para_flag |= 0x00000001;
							    			} else if (child.name.str.equals("questionCardLineID")) {
							    				questionCardLineID = Long.parseLong(child.value.str);
							    				para_flag |= 0x00000002;
							    			} else if (child.name.str.equals("questionCardID")) {
							    				questionCardID = Long.parseLong(child.value.str);
							    				para_flag |= 0x00000004;
							    			} else if (child.name.str.equals("questionItemID")) {
							    				questionItemID = Long.parseLong(child.value.str);
							    				para_flag |= 0x00000008;
							    			} else if (child.name.str.equals("areaLeft")) {
							    				areaLeft = Integer.parseInt(child.value.str);
							    				para_flag |= 0x00000010;
							    			} else if (child.name.str.equals("areaTop")) {
							    				areaTop = Integer.parseInt(child.value.str);
							    				para_flag |= 0x00000020;
							    			} else if (child.name.str.equals("areaWidth")) {
							    				areaWidth = Integer.parseInt(child.value.str);
							    				para_flag |= 0x00000040;
							    			} else if (child.name.str.equals("areaHeight")) {
							    				areaHeight = Integer.parseInt(child.value.str);
							    				para_flag |= 0x00000080;
							    			} else if (child.name.str.equals("itemSeq")) {
							    				itemSeq = Integer.parseInt(child.value.str);
							    				para_flag |= 0x00000100;
							    			}
							    		}
							    		
							    		// All nine bits must be set (para_flag == 0x1FF).
							    		if ((para_flag & 0x00000001) != 0 &&
							    				(para_flag & 0x00000002) != 0 &&
							    				(para_flag & 0x00000004) != 0 &&
							    				(para_flag & 0x00000008) != 0 &&
							    				(para_flag & 0x00000010) != 0 &&
							    				(para_flag & 0x00000020) != 0 &&
							    				(para_flag & 0x00000040) != 0 &&
							    				(para_flag & 0x00000080) != 0 &&
							    				(para_flag & 0x00000100) != 0) {
							    			DbInterface.addDbQuestionCardItem(questionCardItemList,
							    					questionCardItemID, questionCardLineID, questionCardID, 
							    					questionItemID, areaLeft, areaTop, areaWidth,
							    					areaHeight, itemSeq);
							    		} else {
							    			err = 1;
							    			System.out.println("ERROR at processGetHomeworkQuestionCardInfoTransaction() invalid packet");
							    		}
					    			}
					    		}
					    	} else if (rootChild.name.str.equals("QUESTIONCARDSELECT")) {
					    		long questionCardSelectID = 0;
					    		long questionCardItemID = 0;
					    		long questionCardID = 0;
					    		long questionSelectID = 0;
					    		int areaCenterX = 0;
					    		int areaCenterY = 0;
					    		int selectSeq = 0;
					    		int para_flag = 0;
					    		
					    		for (int jj = 0; jj < rootChild.childList.size() && err == 0; jj++) {
					    			MyXmlElement element = rootChild.childList.get(jj);
					    			if (element.name.str.equals("line")) {
					    				if (element.childList == null) {
								    		continue;
								    	}
					    				
					    				questionCardSelectID = 0;
							    		questionCardItemID = 0;
							    		questionCardID = 0;
							    		questionSelectID = 0;
							    		areaCenterX = 0;
							    		areaCenterY = 0;
							    		selectSeq = 0;
							    		para_flag = 0;
							    		
							    		for (int k = 0; k < element.childList.size() && err == 0; k++) {
							    			MyXmlElement child = element.childList.get(k);
							    			if (child.name.str.equals("questionCardSelectID")) {
							    				questionCardSelectID = Long.parseLong(child.value.str);
							    				para_flag |= 0x00000001;
							    			} else if (child.name.str.equals("questionCardItemID")) {
							    				questionCardItemID = Long.parseLong(child.value.str);
							    				para_flag |= 0x00000002;
							    			} else if (child.name.str.equals("questionCardID")) {
							    				questionCardID = Long.parseLong(child.value.str);
							    				para_flag |= 0x00000004;
							    			} else if (child.name.str.equals("questionSelectID")) {
							    				questionSelectID = Long.parseLong(child.value.str);
							    				para_flag |= 0x00000008;
							    			} else if (child.name.str.equals("areaCenterX")) {
							    				areaCenterX = Integer.parseInt(child.value.str);
							    				para_flag |= 0x00000010;
							    			} else if (child.name.str.equals("areaCenterY")) {
							    				areaCenterY = Integer.parseInt(child.value.str);
							    				para_flag |= 0x00000020;
							    			} else if (child.name.str.equals("selectSeq")) {
							    				selectSeq = Integer.parseInt(child.value.str);
							    				para_flag |= 0x00000040;
							    			}
							    		}
							    		
							    		// All seven bits must be set (para_flag == 0x7F).
							    		if ((para_flag & 0x00000001) != 0 &&
							    				(para_flag & 0x00000002) != 0 &&
							    				(para_flag & 0x00000004) != 0 &&
							    				(para_flag & 0x00000008) != 0 &&
							    				(para_flag & 0x00000010) != 0 &&
							    				(para_flag & 0x00000020) != 0 &&
							    				(para_flag & 0x00000040) != 0) {
							    			DbInterface.addDbQuestionCardSelect(questionCardSelectList,
							    					questionCardSelectID, questionCardItemID, questionCardID, 
							    					questionSelectID, areaCenterX, areaCenterY, selectSeq);
							    		} else {
							    			err = 1;
							    			System.out.println("ERROR at processGetHomeworkQuestionCardInfoTransaction() invalid packet");
							    		}
					    			}
					    		}
					    	}
				    	}
				    }
				}
			} else {
				// A reply that fails to parse is handled the same way as an incomplete line.
				err = 1;
			}
			
			// The record is looked up only after parsing. Its param2 picks which relation to
			// store, and its param3 supplies the homework for processType 3.
			Transaction trans = Transaction.getTransaction(((NetPacket.PacketTrans) packet.transHdr.additional).transID);
			if (err == 0) {
				// param2 must be an Integer here, since it is unboxed directly.
				int processType = (Integer)trans.param2;
				DbHomework homework = (DbHomework)trans.param3;
				if (processType == 1) {
					DbInterface.caculateQuestionCardInfo(questionCardList,
							questionCardLineList, questionCardItemList, questionCardSelectList);
					DbInterface.relationQuestionCardHomework(questionCardList);
				} else if (processType == 2) {
					DbInterface.caculateQuestionCardInfo(questionCardList,
							questionCardLineList, questionCardItemList, questionCardSelectList);
					DbInterface.relationQuestionCardQuestionPaper(questionCardList);
				} else if (processType == 3) {
					DbInterface.caculateQuestionCardInfo(questionCardList,
							questionCardLineList, questionCardItemList, questionCardSelectList);
					DbInterface.relationQuestionCardCorrectHomework(questionCardList);
					
					// ret is reused here for the download state; only 1 or 2 fetches the rest of
					// the homework info, any other value posts message 501 instead.
					ret = DbInterface.checkCorrectHomeworkAllInfoDownloadState(homework);
					if (ret == 1 || ret == 2) {
						DbInterface.getCorrectHomeworkInfo(homework);
					} else {
						MyHandler.sendMessage(501);
					}
				}
			} else {
				if (trans != null) {
					@SuppressWarnings("unchecked")
					ArrayList<Long> questionCardIDList = (ArrayList<Long>)trans.param1;
					int processType = (Integer)trans.param2;
					DbHomework homework = (DbHomework)trans.param3;
					if (processType == 1) {
						DbInterface.setGetHomeworkQuestionCardingError(questionCardIDList);
					} else if (processType == 2) {
						DbInterface.setGetQuestionPaperQuestionCardingError(questionCardIDList);
					} else if (processType == 3) {
						DbInterface.setGetCorrectHomeworkQuestionCardingError(questionCardIDList);
						// For processType 3 the homework info is still requested after marking the
						// cards as failed, so that flow continues even when this step fails.
						DbInterface.getCorrectHomeworkInfo(homework);
					}
				}
			}
			
			// The transaction is removed on success and on every error path, so a repeated or late
			// reply with the same ID finds no record.
			if (trans != null) {
				Transaction.delTransaction(trans.transactionID);
			}
			// The tree is printed and released on both the success and the parse-failure path,
			// after the transaction has been removed.
			MyXml.printfMyXml(msg, rootList);
			MyXml.freeMyXml(rootList);
		}
	}
	
	/**
	 * Requests the homework course list. As with the question-card request, the guest account
	 * sends nothing and 0 is returned either way.
	 */
	public static int buildGetHomeworkCourseListTransaction() {
		int transactionID = Transaction.getTransactionID();
		int transactionType = 1;
		String command = "GETHOMEWORKCOURSELIST";
		if (!NetInterface.userAccount.equals("guest")) {
			StringBuilder builder = new StringBuilder(1024);
			builder.append("GET MainServer HTTP/1.1\r\n");
			builder.append("ClientType: " + NetInterface.clientType + "\r\n");
			builder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
			builder.append("Command: " + command + "\r\n");
			builder.append("Trans: " + transactionID + "\r\n");
			builder.append("ContentType: HTML\r\n");
			// This request has no body, so the length is 0 and the blank line ends the message.
			builder.append("ContentLength: 0\r\n");
			builder.append("\r\n");
			
			// No parameters are stored, so param1 to param3 stay null for this transaction.
			Transaction.addTransaction(transactionID, transactionType, command, builder.toString());

		}
		return 0;
	}

}
