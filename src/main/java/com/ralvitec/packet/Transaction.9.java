package com.ralvitec.packet;

import com.ralvitec.common.CommFuncs;
import com.ralvitec.common.MyHandler;

import java.util.ArrayList;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Builds the upload-answer and set-upload-state requests, and handles their responses. Each
 * request is queued with the question paper as param1 and the page number as param2, and the
 * response handlers read them back from those two fields.
 */
public class Transaction {
	/**
	 * One write lock is shared by all callers. It guards the answer card tree while it is read and
	 * its upload states are changed, so every early return below has to unlock it first.
	 */
	public static ReadWriteLock myquestionPaperLock = new ReentrantReadWriteLock();
	public int transactionID = 0;
	public int transactionType = 0;
	public String command = null;
	public Object param1 = null;
	public Object param2 = null;

	/**
	 * Returns -1 when the page has no card, or the adjust answer has no file, an empty file or no
	 * checksum. A guest account queues nothing and still returns 0.
	 */
	public static int buildUploadQuestionPaperAnswerTransaction(
			DbInterface.DbQuestionPaper questionPaper, int pageNO) {
		int transactionID = getTransactionID();
		int transactionType = 1;
		String command = "UPLOADQUESTIONPAPERANSWER";

		if (!NetInterface.userAccount.equals("guest")) {
			myquestionPaperLock.writeLock().lock();

			DbInterface.DbQuestionPaperAnswerCard answerCard = null;

			for (int i = 0; i < questionPaper.answerCardList.size(); i++) {
				if (questionPaper.answerCardList.get(i).pageNO == pageNO) {
					answerCard = questionPaper.answerCardList.get(i);
					break;
				}
			}

			if (answerCard == null) {
				myquestionPaperLock.writeLock().unlock();
				return -1;
			}

			// Upload states used here: 1 means about to upload, 3 means failed, and 2 is set by
			// the response handler on success.
			answerCard.uploadDataState = 1;// 准备上传
			DbInterface.DbQuestionAnswer questionAnswerAdjust = null;
			// The loop does not break, so if several answers have answerType 2, the last one is
			// sent.
			for (int i = 0; i < answerCard.questionAnswerList.size(); i++) {
				if (answerCard.questionAnswerList.get(i).answerType == 2) {
					questionAnswerAdjust = answerCard.questionAnswerList.get(i);
				}
			}
			if (questionAnswerAdjust == null) {
				answerCard.uploadDataState = 3;
				myquestionPaperLock.writeLock().unlock();
				return -1;
			}
			// The size and checksum are read while the lock is held, so the request describes the
			// same file state that is stored on the answer.
			questionAnswerAdjust.fileSize = CommFuncs
					.getFileSize(questionAnswerAdjust.localFile);
			if (questionAnswerAdjust.fileSize == 0) {
				answerCard.uploadDataState = 3;
				myquestionPaperLock.writeLock().unlock();
				return -1;
			}
			questionAnswerAdjust.checkSum = CommFuncs
					.getFileChecksum(questionAnswerAdjust.localFile);
			if (questionAnswerAdjust.checkSum == null) {
				answerCard.uploadDataState = 3;
				myquestionPaperLock.writeLock().unlock();
				return -1;
			}

			StringBuilder body = new StringBuilder(4096);
			body.append("<UploadQuestionPaperAnswerBody>");
			body.append("<QuestionPaperAnswer>");
			body.append("<questionPaperID>" + questionPaper.questionPaperID
					+ "</questionPaperID>");
			body.append("<userID>" + NetInterface.userID + "</userID>");
			body.append("<pageNO>" + pageNO + "</pageNO>");
			body.append("</QuestionPaperAnswer>");
			body.append("<QuestionAnswer>");
			body.append("<QuestionAnswerAdjust>");
			body.append("<questionCardID>"
					+ questionAnswerAdjust.questionCardID + "</questionCardID>");
			body.append("<answerType>" + questionAnswerAdjust.answerType
					+ "</answerType>");
			body.append("<fileSize>" + questionAnswerAdjust.fileSize
					+ "</fileSize>");
			body.append("<checkSum>" + questionAnswerAdjust.checkSum
					+ "</checkSum>");
			// Each line element is closed before its items are appended, and each item before its
			// selects. The result is a flat run of siblings, and every child repeats its parent
			// IDs so the receiver can link them again.
			for (int i = 0; i < answerCard.questionAnserLineList.size(); i++) {
				DbInterface.DbQuestionAnswerLine questionAnswerLine = answerCard.questionAnserLineList
						.get(i);
				body.append("<QuestionAnswerLine>");
				body.append("<questionCardLineID>"
						+ questionAnswerLine.questionCardLineID
						+ "</questionCardLineID>");
				body.append("<realAreaLeft>" + questionAnswerLine.realAreaLeft
						+ "</realAreaLeft>");
				body.append("<realAreaTop>" + questionAnswerLine.realAreaTop
						+ "</realAreaTop>");
				body.append("<realAreaWidth>"
						+ questionAnswerLine.realAreaWidth
						+ "</realAreaWidth>");
				body.append("<realAreaHeight>"
						+ questionAnswerLine.realAreaHeight
						+ "</realAreaHeight>");
				body.append("</QuestionAnswerLine>");
				for (int j = 0; j < questionAnswerLine.questionAnserItemList
						.size(); j++) {
					DbInterface.DbQuestionAnswerItem questionAnswerItem = questionAnswerLine.questionAnserItemList
							.get(j);
					body.append("<QuestionAnswerItem>");
					body.append("<questionCardItemID>"
							+ questionAnswerItem.questionCardItemID
							+ "</questionCardItemID>");
					body.append("<questionCardLineID>"
							+ questionAnswerItem.questionCardLineID
							+ "</questionCardLineID>");
					body.append("<realAreaLeft>"
							+ questionAnswerItem.realAreaLeft
							+ "</realAreaLeft>");
					body.append("<realAreaTop>"
							+ questionAnswerItem.realAreaTop + "</realAreaTop>");
					body.append("<realAreaWidth>"
							+ questionAnswerItem.realAreaWidth
							+ "</realAreaWidth>");
					body.append("<realAreaHeight>"
							+ questionAnswerItem.realAreaHeight
							+ "</realAreaHeight>");
					body.append("</QuestionAnswerItem>");
					for (int k = 0; k < questionAnswerItem.questionAnserSelectList
							.size(); k++) {
						DbInterface.DbQuestionAnswerSelect questionAnswerSelect = questionAnswerItem.questionAnserSelectList
								.get(k);
						body.append("<QuestionAnswerSelect>");
						body.append("<questionCardSelectID>"
								+ questionAnswerSelect.questionCardSelectID
								+ "</questionCardSelectID>");
						body.append("<questionCardItemID>"
								+ questionAnswerSelect.questionCardItemID
								+ "</questionCardItemID>");
						body.append("<questionCardLineID>"
								+ questionAnswerSelect.questionCardLineID
								+ "</questionCardLineID>");
						body.append("<realAreaCenterX>"
								+ questionAnswerSelect.realAreaCenterX
								+ "</realAreaCenterX>");
						body.append("<realAreaCenterY>"
								+ questionAnswerSelect.realAreaCenterY
								+ "</realAreaCenterY>");
						body.append("<isSelected>"
								+ questionAnswerSelect.isSelected
								+ "</isSelected>");
						body.append("</QuestionAnswerSelect>");
					}
				}
			}
			body.append("</QuestionAnswerAdjust>");
			body.append("</QuestionAnswer>");
			body.append("</UploadQuestionPaperAnswerBody>");

			// The lock is released as soon as the body has been read from the tree. Building the
			// header and queueing touch no card data.
			myquestionPaperLock.writeLock().unlock();

			StringBuilder builder = new StringBuilder(1024);
			// The header block ends with an empty CRLF line, and the body follows it directly.
			builder.append("GET MainServer HTTP/1.1\r\n");
			builder.append("ClientType: " + NetInterface.clientType + "\r\n");
			builder.append("ClientVersion: " + NetInterface.clientVersion
					+ "\r\n");
			builder.append("Command: " + command + "\r\n");
			builder.append("Trans: " + transactionID + "\r\n");
			builder.append("ContentType: HTML\r\n");
			// ContentLength counts bytes in the platform default charset, not characters. For
			// example, a body of 10 ASCII characters plus one two-byte character gives 12.
			builder.append("ContentLength: " + body.toString().getBytes().length
					+ "\r\n");
			builder.append("\r\n");
			builder.append(body);
			
			Transaction.addTransactionWithParam(transactionID, transactionType,
					command, builder.toString(), questionPaper, pageNO, null, null);
		}
		
		return 0;
	}

	/**
	 * Resends answers for one page. If the card's data state is neither 0 (not sent) nor 3
	 * (failed), the answer data already reached the server. In that case only the files whose
	 * uploadFileState is 3 are queued again, and the method returns 0 without a new transaction.
	 */
	public static int reUploadQuestionPaperAnswerTransaction(
			DbInterface.DbQuestionPaper questionPaper, int pageNO) {
		DbInterface.DbQuestionAnswer questionAnswerAdjust = null;
		myquestionPaperLock.writeLock().lock();

		DbInterface.DbQuestionPaperAnswerCard answerCard = null;

		for (int i = 0; i < questionPaper.answerCardList.size(); i++) {
			if (questionPaper.answerCardList.get(i).pageNO == pageNO) {
				answerCard = questionPaper.answerCardList.get(i);
				break;
			}
		}

		if (answerCard == null) {
			myquestionPaperLock.writeLock().unlock();
			return -1;
		}

		if (!(answerCard.uploadDataState == 0 || answerCard.uploadDataState == 3)) {
			// 上传答案完成,只需要上传文件等于3的文件
			for (int i = 0; i < answerCard.questionAnswerList.size(); i++) {
				DbInterface.DbQuestionAnswer questionAnswer = answerCard.questionAnswerList
						.get(i);
				if (questionAnswer.uploadFileState == 3) {
					// A null result from addFileTrans means the file was not queued, so the state
					// stays 3 for the next retry. Otherwise the state becomes 1.
					if (StFileTrans.addFileTrans(
							4,
							1, // 上传
							questionAnswer.localFile,
							questionAnswer.saveFile,
							questionAnswer.fileSize, questionAnswer,
							answerCard, questionPaper, pageNO,
							null, null) == null) {
						questionAnswer.uploadFileState = 3;
					} else {
						questionAnswer.uploadFileState = 1;
					}
				}
			}
			myquestionPaperLock.writeLock().unlock();
			return 0;
		}

		// From here on this follows the same steps as buildUploadQuestionPaperAnswerTransaction
		// and produces a byte-identical request layout.
		int transactionID = getTransactionID();
		int transactionType = 1;
		String command = "UPLOADQUESTIONPAPERANSWER";

		answerCard.uploadDataState = 1;// 准备上传
		for (int i = 0; i < answerCard.questionAnswerList.size(); i++) {
			if (answerCard.questionAnswerList.get(i).answerType == 2) {
				questionAnswerAdjust = answerCard.questionAnswerList.get(i);
			}
		}
		if (questionAnswerAdjust == null) {
			myquestionPaperLock.writeLock().unlock();
			return -1;
		}
		questionAnswerAdjust.fileSize = CommFuncs
				.getFileSize(questionAnswerAdjust.localFile);
		if (questionAnswerAdjust.fileSize == 0) {
			answerCard.uploadDataState = 3;
			myquestionPaperLock.writeLock().unlock();
			return -1;
		}
		questionAnswerAdjust.checkSum = CommFuncs
				.getFileChecksum(questionAnswerAdjust.localFile);
		if (questionAnswerAdjust.checkSum == null) {
			answerCard.uploadDataState = 3;
			myquestionPaperLock.writeLock().unlock();
			return -1;
		}

		StringBuilder body = new StringBuilder(4096);
		body.append("<UploadQuestionPaperAnswerBody>");
		body.append("<QuestionPaperAnswer>");
		body.append("<questionPaperID>" + questionPaper.questionPaperID
				+ "</questionPaperID>");
		body.append("<userID>" + NetInterface.userID + "</userID>");
		body.append("<pageNO>" + pageNO + "</pageNO>");
		body.append("</QuestionPaperAnswer>");
		body.append("<QuestionAnswer>");
		body.append("<QuestionAnswerAdjust>");
		body.append("<questionCardID>"
				+ questionAnswerAdjust.questionCardID + "</questionCardID>");
		body.append("<answerType>" + questionAnswerAdjust.answerType
				+ "</answerType>");
		body.append("<fileSize>" + questionAnswerAdjust.fileSize
				+ "</fileSize>");
		body.append("<checkSum>" + questionAnswerAdjust.checkSum
				+ "</checkSum>");
		for (int i = 0; i < answerCard.questionAnserLineList.size(); i++) {
			DbInterface.DbQuestionAnswerLine questionAnswerLine = answerCard.questionAnserLineList
					.get(i);
			body.append("<QuestionAnswerLine>");
			body.append("<questionCardLineID>"
					+ questionAnswerLine.questionCardLineID
					+ "</questionCardLineID>");
			body.append("<realAreaLeft>" + questionAnswerLine.realAreaLeft
					+ "</realAreaLeft>");
			body.append("<realAreaTop>" + questionAnswerLine.realAreaTop
					+ "</realAreaTop>");
			body.append("<realAreaWidth>" + questionAnswerLine.realAreaWidth
					+ "</realAreaWidth>");
			body.append("<realAreaHeight>" + questionAnswerLine.realAreaHeight
					+ "</realAreaHeight>");
			body.append("</QuestionAnswerLine>");
			for (int j = 0; j < questionAnswerLine.questionAnserItemList.size(); j++) {
				DbInterface.DbQuestionAnswerItem questionAnswerItem = questionAnswerLine.questionAnserItemList
						.get(j);
				body.append("<QuestionAnswerItem>");
				body.append("<questionCardItemID>"
						+ questionAnswerItem.questionCardItemID
						+ "</questionCardItemID>");
				body.append("<questionCardLineID>"
						+ questionAnswerItem.questionCardLineID
						+ "</questionCardLineID>");
				body.append("<realAreaLeft>"
						+ questionAnswerItem.realAreaLeft + "</realAreaLeft>");
				body.append("<realAreaTop>" + questionAnswerItem.realAreaTop
						+ "</realAreaTop>");
				body.append("<realAreaWidth>"
						+ questionAnswerItem.realAreaWidth + "</realAreaWidth>");
				body.append("<realAreaHeight>"
						+ questionAnswerItem.realAreaHeight
						+ "</realAreaHeight>");
				body.append("</QuestionAnswerItem>");
				for (int k = 0; k < questionAnswerItem.questionAnserSelectList.size(); k++) {
					DbInterface.DbQuestionAnswerSelect questionAnswerSelect = questionAnswerItem.questionAnserSelectList
							.get(k);
					body.append("<QuestionAnswerSelect>");
					body.append("<questionCardSelectID>"
							+ questionAnswerSelect.questionCardSelectID
							+ "</questionCardSelectID>");
					body.append("<questionCardItemID>"
							+ questionAnswerSelect.questionCardItemID
							+ "</questionCardItemID>");
					body.append("<questionCardLineID>"
							+ questionAnswerSelect.questionCardLineID
							+ "</questionCardLineID>");
					body.append("<realAreaCenterX>"
							+ questionAnswerSelect.realAreaCenterX
							+ "</realAreaCenterX>");
					body.append("<realAreaCenterY>"
							+ questionAnswerSelect.realAreaCenterY
							+ "</realAreaCenterY>");
					body.append("<isSelected>"
							+ questionAnswerSelect.isSelected + "</isSelected>");
					body.append("</QuestionAnswerSelect>");
				}
			}
		}
		body.append("</QuestionAnswerAdjust>");
		body.append("</QuestionAnswer>");
		body.append("</UploadQuestionPaperAnswerBody>");

		myquestionPaperLock.writeLock().unlock();

		StringBuilder builder = new StringBuilder(1024);
		builder.append("GET MainServer HTTP/1.1\r\n");
		builder.append("ClientType: " + NetInterface.clientType + "\r\n");
		builder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
		builder.append("Command: " + command + "\r\n");
		builder.append("Trans: " + transactionID + "\r\n");
		builder.append("ContentType: HTML\r\n");
		builder.append("ContentLength: " + body.toString().getBytes().length
				+ "\r\n");
		builder.append("\r\n");
		builder.append(body);

		Transaction.addTransactionWithParam(transactionID, transactionType,
				command, builder.toString(), questionPaper, pageNO, null, null);
		return 0;
	}

	/**
	 * Matches the response to its request through the Trans header ID. Any code other than "200"
	 * marks the page failed (3), drops the transaction and tells the user through message 411.
	 */
	public static void processUploadQuestionPaperAnswerTransaction(
			NetPacket packet) {
		Transaction trans = null;
		ArrayList<MyXml.MyXmlElement> rootList = new ArrayList<MyXml.MyXmlElement>();
		int pageNO = 0;
		long questionAnswerID = 0;
		String AnswerAdjustSaveFile = "";
		int flags = 0;
		int errorState = 0;

		trans = getTransaction(((NetPacket.PacketTrans) packet.transHdr.additional).transID);
		if (trans != null) {
			DbInterface.DbQuestionPaper questionPaper = (DbInterface.DbQuestionPaper) (trans.param1);
			// param2 was stored as an autoboxed int by the builder, so it unboxes back to the page
			// number.
			pageNO = (Integer) (trans.param2);
			if (!packet.resCode.str.equals("200")) {
				if (trans != null) {
					DbInterface.setUploadQuestionPaperAnswerDataState(questionPaper,
							pageNO, 0, null, 3);
					delTransaction(trans.transactionID);
				}
				MyHandler.sendMessageTrans(411, "对不起,上传答案失败,请重新上传答案!");
			} else {
				byte[] msg = new byte[packet.body.len];
				CommFuncs.memcpy(packet.msg, msg, packet.body.offset,
						packet.body.len);
				// When parsing returns non-zero, no data state is written, but the transaction is
				// still deleted.
				int ret = MyXml.parseMyXml(msg, rootList);
				if (ret == 0) {
					// errorState stops the scan after the first body that lacks a required field,
					// so a later body cannot overwrite the failure with success.
					for (int i = 0; i < rootList.size() && errorState == 0; i++) {
						MyXml.MyXmlElement root = rootList.get(i);
						if (root.name.str.equals("ResUploadQuestionPaperAnswerBody")
								&& root.childList != null) {
							for (int j = 0; j < root.childList.size() && errorState == 0; j++) {
								MyXml.MyXmlElement element = root.childList
										.get(j);
								// questionPaperID and userID are only parsed, their values are not used
								if (element.name.str.equals("questionPaperID")) {
									Long.parseLong(element.value.str);
									flags |= 1;
								} else if (element.name.str.equals("userID")) {
									Long.parseLong(element.value.str);
									flags |= 2;
								} else if (element.name.str.equals("pageNO")) {
									// The page number from the response replaces the one stored
									// with the transaction, and it picks which card gets the new
									// state.
									pageNO = Integer
											.parseInt(element.value.str);
									flags |= 4;
								} else if (element.name.str.equals("questionAnswerID")) {
									questionAnswerID = Long
											.parseLong(element.value.str);
									flags |= 8;
								} else if (element.name.str
										.equals("AnswerAdjustSaveFile")) {
									AnswerAdjustSaveFile = element.value.str;
									flags |= 0x10;
								}
							}
							// All five bits (0x1F) must be present before the page is marked
							// uploaded (2) along with the server's answer ID and saved file name.
							// If any one is missing, the page is marked failed (3).
							if ((flags & 1) != 0 && (flags & 2) != 0
									&& (flags & 4) != 0
									&& (flags & 8) != 0
									&& (flags & 0x10) != 0) {
								DbInterface.setUploadQuestionPaperAnswerDataState(
										questionPaper, pageNO, questionAnswerID,
										AnswerAdjustSaveFile, 2);
							} else {
								errorState = 1;
								DbInterface.setUploadQuestionPaperAnswerDataState(
										questionPaper, pageNO, 0, null, 3);
							}
						}
					}
				}
				MyXml.printfMyXml(msg, rootList);
				MyXml.freeMyXml(rootList);
				delTransaction(trans.transactionID);
			}
		} else {
			MyHandler.sendMessageTrans(411, "对不起,上传答案失败,请重新上传答案!");
		}
	}

	/**
	 * The pageNO argument is only stored with the transaction as param2, and it is not written
	 * into the body. A guest account queues nothing and still returns 0.
	 */
	public static int buildSetUploadQuestionPaperAnswerStateTransaction(
			DbInterface.DbQuestionPaper questionPaper, long userID, int pageNO,
			long questionAnswerID) {
		int transactionID = getTransactionID();
		int transactionType = 1;
		String command = "SETUPLOADQUESTIONPAPERANSWERSTATE";

		if (!NetInterface.userAccount.equals("guest")) {
			StringBuilder sbBody = new StringBuilder(1024);
			sbBody.append("<SetUploadQuestionPaperAnswerStateBody>");
			sbBody.append("<questionPaperID>"
					+ questionPaper.questionPaperID + "</questionPaperID>");
			sbBody.append("<questionAnswerID>" + questionAnswerID
					+ "</questionAnswerID>");
			sbBody.append("<userID>" + userID + "</userID>");
			sbBody.append("</SetUploadQuestionPaperAnswerStateBody>");
			String body = sbBody.toString();

			StringBuilder builder = new StringBuilder(1024);
			builder.append("GET MainServer HTTP/1.1\r\n");
			builder.append("ClientType: " + NetInterface.clientType + "\r\n");
			builder.append("ClientVersion: " + NetInterface.clientVersion
					+ "\r\n");
			builder.append("Command: " + command + "\r\n");
			builder.append("Trans: " + transactionID + "\r\n");
			builder.append("ContentType: HTML\r\n");
			builder.append("ContentLength: " + body.getBytes().length
					+ "\r\n");
			builder.append("\r\n");
			builder.append(body);

			Transaction.addTransactionWithParam(transactionID, transactionType,
					command, builder.toString(), questionPaper, pageNO, null, null);
		}
		return 0;
	}

	/**
	 * Sends message 410 on "200" and message 411 otherwise. The transaction is deleted in both
	 * cases, and questionPaper and pageNO are only read, not used.
	 */
	public static void processSetUploadQuestionPaperAnswerStateTransaction(
			NetPacket packet) {
		Transaction trans = null;
		trans = getTransaction(((NetPacket.PacketTrans) packet.transHdr.additional).transID);
		if (trans != null) {
			DbInterface.DbQuestionPaper questionPaper = (DbInterface.DbQuestionPaper) (trans.param1);
			int pageNO = (Integer) (trans.param2);

			if (!packet.resCode.str.equals("200")) {
				MyHandler.sendMessageTrans(411, "对不起,上传答案失败,请重新上传答案!");
			} else {
				MyHandler.sendMessage(410);
			}
			delTransaction(trans.transactionID);
			return;
		}

		// Reached only when no transaction matches the response's ID.
		MyHandler.sendMessageTrans(411, "对不起,上传答案失败,请重新上传答案!");
	}

}
