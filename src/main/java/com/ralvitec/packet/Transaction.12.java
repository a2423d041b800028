package com.ralvitec.packet;

import java.util.ArrayList;

/**
 * Builds the text requests for the server and hands them to the command queue. Every builder
 * follows the same shape: it skips the guest account, builds a tag-delimited body, then builds a
 * header block that names the command and transaction ID and gives the body's byte length.
 */
public class Transaction {
	//构造 CORRECTQUESTIONITEMSTUDENTANSWER 命令
	public static int buildCorrectQuestionItemStudentAnswerTransaction(ArrayList<DbInterface.DbQuestionAnswerItem> answerItemArrayList) {
		// The ID is taken before the guest check, so a guest call still obtains one, but nothing
		// is queued for it. The method returns 0 on both paths, so callers cannot tell whether a
		// request was queued.
		int transactionID = Transaction.getTransactionID();
		int transactionType = 1;
		String command = "CORRECTQUESTIONITEMSTUDENTANSWER";
		// A null userAccount throws here, so it must be set before any builder is called. Only the
		// exact, case-sensitive "guest" account is skipped.
		if (!NetInterface.userAccount.equals("guest")) {
			//请求体数据
            StringBuilder requestBodyBuff = new StringBuilder(4096);
            requestBodyBuff.append("<AnswerBody>");
            // An empty list still queues a request, whose body holds only the opening and closing
            // AnswerBody tags. A null list throws on size().
            for (int index = 0; index < answerItemArrayList.size(); index++) {
	            DbInterface.DbQuestionAnswerItem questionAnswerItem = answerItemArrayList.get(index);
            	requestBodyBuff.append("<line>");
            	// Fields are joined by string concatenation, so a null reference field is written
            	// as the text "null". Each field's tag name must match what the server expects for
            	// this command.
            	requestBodyBuff.append("<questionCardItemID>" + questionAnswerItem.questionCardItemID + "</questionCardItemID>");
            	requestBodyBuff.append("<questionAnswerID>" + questionAnswerItem.questionAnswerID + "</questionAnswerID>");
            	requestBodyBuff.append("<isCorrect>" + questionAnswerItem.isCorrect + "</isCorrect>");
            	requestBodyBuff.append("<score>" + questionAnswerItem.score + "</score>");
            	// The student answer is written with a literal "ANSWER=" prefix inside the tag.
            	// Any parser of this body has to strip that prefix before it reaches the value.
            	requestBodyBuff.append("<answer>ANSWER=" + questionAnswerItem.studentAnswer + "</answer>");
            	requestBodyBuff.append("<isNewCorrect>" + questionAnswerItem.isNewCorrect + "</isNewCorrect>");
            	requestBodyBuff.append("<isNewScore>" + questionAnswerItem.isNewScore + "</isNewScore>");
            	// Every item must have a non-null homeworkSubmit, or building the body throws
            	// before anything is queued. Flags already cleared for earlier items stay cleared.
            	requestBodyBuff.append("<homeworkID>" + questionAnswerItem.homeworkSubmit.homeworkID + "</homeworkID>");
            	requestBodyBuff.append("<userID>" + questionAnswerItem.homeworkSubmit.userID + "</userID>");
            	requestBodyBuff.append("<submitScore>" + questionAnswerItem.homeworkSubmit.score + "</submitScore>");
            	requestBodyBuff.append("<state>" + questionAnswerItem.homeworkSubmit.state + "</state>");
            	requestBodyBuff.append("</line>");
            	
            	// The two flags are cleared only after they have been written into the body, so
            	// this request carries their old values. Items are marked as sent when the request
            	// is built, not when it succeeds, and a guest call leaves the flags untouched.
            	questionAnswerItem.isNewCorrect = 0;
            	questionAnswerItem.isNewScore = 0;
            }
            requestBodyBuff.append("</AnswerBody>");

            //接口命令数据
            StringBuilder requestBuff = new StringBuilder(1024);
            requestBuff.append("GET MainServer HTTP/1.1\r\n");
            requestBuff.append("ClientType: " + NetInterface.clientType + "\r\n");
            requestBuff.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
            requestBuff.append("Command: " + command + "\r\n");
            requestBuff.append("Trans: " + transactionID + "\r\n");
            requestBuff.append("ContentType: HTML" + "\r\n");
            // ContentLength is the byte length of the body in the platform default charset, not
            // its character count. A body with non-ASCII text, such as a Chinese answer, gives a
            // larger number. The body must be sent with the same encoding for the receiver to read
            // exactly this many bytes.
            requestBuff.append("ContentLength: " + requestBodyBuff.toString().getBytes().length + "\r\n");
            // This blank line ends the header block. The body must follow directly after it, so no
            // header can be added after this point.
            requestBuff.append("\r\n");
            requestBuff.append(requestBodyBuff.toString());

            //-----------------向命令队列中添加新的任务命令-----------------------
            addTransactionWithParam(transactionID, transactionType, command, requestBuff.toString(), null, null, null, null);
		}
		return 0;
	}
	
	//构造 ADDQUESTIONANSWERTASK 命令
	public static int buildAddQuestionAnswerTaskTransaction(ArrayList<DbInterface.DbQuestionAnswer> questionAnswerList) {
		// The guest check, the ID handling and the always-0 return work the same way as in the
		// other builders.
		int transactionID = Transaction.getTransactionID();
		int transactionType = 1;
		String command = "ADDQUESTIONANSWERTASK";
		if (!NetInterface.userAccount.equals("guest")) {
			//请求体数据
	        StringBuilder requestBodyBuff = new StringBuilder(4096);
	        requestBodyBuff.append("<TaskBody>");
            // Each answer becomes one line element, in list order. An empty list still sends an
            // empty TaskBody.
            for (int index = 0; index < questionAnswerList.size(); index++) {
	            DbInterface.DbQuestionAnswer questionAnswer = questionAnswerList.get(index);
	            requestBodyBuff.append("<line>");
	            requestBodyBuff.append("<questionAnswerID>" + questionAnswer.questionAnswerID + "</questionAnswerID>");
	            requestBodyBuff.append("<questionCardID>" + questionAnswer.questionCardID + "</questionCardID>");
	            requestBodyBuff.append("<pageNO>" + questionAnswer.pageNO + "</pageNO>");
	            requestBodyBuff.append("<answerUserID>" + questionAnswer.answerUserID + "</answerUserID>");
	            // The answer's userID field is sent under the teacherID tag, while answerUserID is
	            // sent separately above it.
	            requestBodyBuff.append("<teacherID>" + questionAnswer.userID + "</teacherID>");
	            requestBodyBuff.append("<answerType>" + questionAnswer.answerType + "</answerType>");
	            requestBodyBuff.append("</line>");
            }
	        requestBodyBuff.append("</TaskBody>");
	
	        //接口命令数据
	        StringBuilder requestBuff = new StringBuilder(1024);
	        requestBuff.append("GET MainServer HTTP/1.1\r\n");
	        requestBuff.append("ClientType: " + NetInterface.clientType + "\r\n");
	        requestBuff.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
	        requestBuff.append("Command: " + command + "\r\n");
	        requestBuff.append("Trans: " + transactionID + "\r\n");
	        requestBuff.append("ContentType: HTML" + "\r\n");
	        requestBuff.append("ContentLength: " + requestBodyBuff.toString().getBytes().length + "\r\n");
	        requestBuff.append("\r\n");
	        requestBuff.append(requestBodyBuff.toString());
	
	        //-----------------向命令队列中添加新的任务命令-----------------------
	        addTransactionWithParam(transactionID, transactionType, command, requestBuff.toString(), null, null, null, null);
        }
		return 0;
	}
	
	//构造 SETHOMEWORKITEMCLASSTOTAL 命令
	public static int buildSetHomeworkItemClassTotalTransaction(DbInterface.DbHomework homework) {
		int transactionID = Transaction.getTransactionID();
		int transactionType = 1;
		String command = "SETHOMEWORKITEMCLASSTOTAL";
		if (!NetInterface.userAccount.equals("guest")) {
			//请求体数据
			StringBuilder requestBodyBuff = new StringBuilder(4096);
			requestBodyBuff.append("<SetHomeworkItemClassTotalBody>");
			// One line element is sent for each entry of itemClassTotalList, so both the homework
			// and its list must be non-null.
			for (int index = 0; index < homework.itemClassTotalList.size(); index++) {
				DbInterface.DbHomeworkItemClassTotal itemClassTotal = homework.itemClassTotalList.get(index);
				requestBodyBuff.append("<line>");
				requestBodyBuff.append("<homeworkID>" + itemClassTotal.homeworkID + "</homeworkID>");
				requestBodyBuff.append("<classID>" + itemClassTotal.classID+ "</classID>");
				requestBodyBuff.append("<questionItemID>" + itemClassTotal.questionItemID + "</questionItemID>");
				requestBodyBuff.append("<questionID>" + itemClassTotal.questionID + "</questionID>");
				requestBodyBuff.append("<itemSeq>" + itemClassTotal.itemSeq + "</itemSeq>");
				requestBodyBuff.append("<fullScore>" + itemClassTotal.fullScore + "</fullScore>");
				requestBodyBuff.append("<maxScore>" + itemClassTotal.maxScore + "</maxScore>");
				requestBodyBuff.append("<minScore>" + itemClassTotal.minScore + "</minScore>");
				requestBodyBuff.append("<averageScore>" + itemClassTotal.averageScore + "</averageScore>");
				requestBodyBuff.append("<correctUsers>" + itemClassTotal.correctUsers + "</correctUsers>");
				requestBodyBuff.append("<errorUsers>" + itemClassTotal.errorUsers + "</errorUsers>");
				requestBodyBuff.append("<halfUsers>" + itemClassTotal.halfUsers + "</halfUsers>");
				requestBodyBuff.append("<scoreRate>" + itemClassTotal.scoreRate + "</scoreRate>");
				requestBodyBuff.append("<lossRate>" + itemClassTotal.lossRate + "</lossRate>");
				requestBodyBuff.append("<fullScoreStudents>" + itemClassTotal.fullScoreStudents + "</fullScoreStudents>");
				requestBodyBuff.append("<zeroScoreStudents>" + itemClassTotal.zeroScoreStudents + "</zeroScoreStudents>");
				requestBodyBuff.append("<fullScoreRate>" + itemClassTotal.fullScoreRate + "</fullScoreRate>");
				requestBodyBuff.append("<zeroScoreRate>" + itemClassTotal.zeroScoreRate + "</zeroScoreRate>");
				requestBodyBuff.append("<aStudents>" + itemClassTotal.aStudents + "</aStudents>");
				requestBodyBuff.append("<bStudents>" + itemClassTotal.bStudents + "</bStudents>");
				requestBodyBuff.append("<cStudents>" + itemClassTotal.cStudents + "</cStudents>");
				requestBodyBuff.append("<dStudents>" + itemClassTotal.dStudents + "</dStudents>");
				requestBodyBuff.append("<eStudents>" + itemClassTotal.eStudents + "</eStudents>");
				requestBodyBuff.append("<fStudents>" + itemClassTotal.fStudents + "</fStudents>");
				requestBodyBuff.append("<gStudents>" + itemClassTotal.gStudents + "</gStudents>");
				requestBodyBuff.append("</line>");
			}
			requestBodyBuff.append("</SetHomeworkItemClassTotalBody>");
						
			//接口命令数据
			StringBuilder requestBuff = new StringBuilder(8192);
			requestBuff.append("GET MainServer HTTP/1.1\r\n");
			requestBuff.append("ClientType: " + NetInterface.clientType + "\r\n");
			requestBuff.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
			requestBuff.append("Command: " + command + "\r\n");
			requestBuff.append("Trans: " + transactionID + "\r\n");
			requestBuff.append("ContentType: HTML" + "\r\n");
			requestBuff.append("ContentLength: " + requestBodyBuff.toString().getBytes().length + "\r\n");
			requestBuff.append("\r\n");
			requestBuff.append(requestBodyBuff.toString());
			
			//-----------------向命令队列中添加新的任务命令-----------------------
			addTransactionWithParam(transactionID, transactionType, command, requestBuff.toString(), null, null, null, null);
		}
		return 0;
	}
	
	//构造 SETHOMEWORKITEMCLASSTOTAL 命令
	public static int buildSetSingleHomeworkItemClassTotalTransaction(DbInterface.DbHomeworkItemClassTotal itemClassTotal) {
		// This sends the same SETHOMEWORKITEMCLASSTOTAL command as the list version, with exactly
		// one line. Both builders have to list the same fields in the same order, so the server
		// sees one format.
		int transactionID = Transaction.getTransactionID();
		int transactionType = 1;
		String command = "SETHOMEWORKITEMCLASSTOTAL";
		if (!NetInterface.userAccount.equals("guest")) {
			//请求体数据
			StringBuilder requestBodyBuff = new StringBuilder(4096);
			requestBodyBuff.append("<SetHomeworkItemClassTotalBody>");
			requestBodyBuff.append("<line>");
			requestBodyBuff.append("<homeworkID>" + itemClassTotal.homeworkID + "</homeworkID>");
			requestBodyBuff.append("<classID>" + itemClassTotal.classID+ "</classID>");
			requestBodyBuff.append("<questionItemID>" + itemClassTotal.questionItemID + "</questionItemID>");
			requestBodyBuff.append("<questionID>" + itemClassTotal.questionID + "</questionID>");
			requestBodyBuff.append("<itemSeq>" + itemClassTotal.itemSeq + "</itemSeq>");
			requestBodyBuff.append("<fullScore>" + itemClassTotal.fullScore + "</fullScore>");
			requestBodyBuff.append("<maxScore>" + itemClassTotal.maxScore + "</maxScore>");
			requestBodyBuff.append("<minScore>" + itemClassTotal.minScore + "</minScore>");
			requestBodyBuff.append("<averageScore>" + itemClassTotal.averageScore + "</averageScore>");
			requestBodyBuff.append("<correctUsers>" + itemClassTotal.correctUsers + "</correctUsers>");
			requestBodyBuff.append("<errorUsers>" + itemClassTotal.errorUsers + "</errorUsers>");
			requestBodyBuff.append("<halfUsers>" + itemClassTotal.halfUsers + "</halfUsers>");
			requestBodyBuff.append("<scoreRate>" + itemClassTotal.scoreRate + "</scoreRate>");
			requestBodyBuff.append("<lossRate>" + itemClassTotal.lossRate + "</lossRate>");
			requestBodyBuff.append("<fullScoreStudents>" + itemClassTotal.fullScoreStudents + "</fullScoreStudents>");
			requestBodyBuff.append("<zeroScoreStudents>" + itemClassTotal.zeroScoreStudents + "</zeroScoreStudents>");
			requestBodyBuff.append("<fullScoreRate>" + itemClassTotal.fullScoreRate + "</fullScoreRate>");
			requestBodyBuff.append("<zeroScoreRate>" + itemClassTotal.zeroScoreRate + "</zeroScoreRate>");
			requestBodyBuff.append("<aStudents>" + itemClassTotal.aStudents + "</aStudents>");
			requestBodyBuff.append("<bStudents>" + itemClassTotal.bStudents + "</bStudents>");
			requestBodyBuff.append("<cStudents>" + itemClassTotal.cStudents + "</cStudents>");
			requestBodyBuff.append("<dStudents>" + itemClassTotal.dStudents + "</dStudents>");
			requestBodyBuff.append("<eStudents>" + itemClassTotal.eStudents + "</eStudents>");
			requestBodyBuff.append("<fStudents>" + itemClassTotal.fStudents + "</fStudents>");
			requestBodyBuff.append("<gStudents>" + itemClassTotal.gStudents + "</gStudents>");
			requestBodyBuff.append("</line>");
			requestBodyBuff.append("</SetHomeworkItemClassTotalBody>");
						
			//接口命令数据
			StringBuilder requestBuff = new StringBuilder(8192);
			requestBuff.append("GET MainServer HTTP/1.1\r\n");
			requestBuff.append("ClientType: " + NetInterface.clientType + "\r\n");
			requestBuff.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
			requestBuff.append("Command: " + command + "\r\n");
			requestBuff.append("Trans: " + transactionID + "\r\n");
			requestBuff.append("ContentType: HTML" + "\r\n");
			requestBuff.append("ContentLength: " + requestBodyBuff.toString().getBytes().length + "\r\n");
			requestBuff.append("\r\n");
			requestBuff.append(requestBodyBuff.toString());
			
			//-----------------向命令队列中添加新的任务命令-----------------------
			addTransactionWithParam(transactionID, transactionType, command, requestBuff.toString(), null, null, null, null);
		}
		return 0;
	}
	
	//构造 SETHOMEWORKCORRECTSTATE 命令
	public static int buildSetHomeworkCorrectStateTransaction(DbInterface.DbHomework homework) {
		int transactionID = Transaction.getTransactionID();
		int transactionType = 1;
		String command = "SETHOMEWORKCORRECTSTATE";
		if (!NetInterface.userAccount.equals("guest")) {
			//请求体数据
			StringBuilder requestBodyBuff = new StringBuilder(4096);
			requestBodyBuff.append("<SetHomeworkCorrectStateBody>");
			// This body has no line elements. It carries a single homework's ID and correctState,
			// directly under the root tag.
			requestBodyBuff.append("<homeworkID>" + homework.homeworkID + "</homeworkID>");
			requestBodyBuff.append("<correctState>" + homework.correctState+ "</correctState>");
			requestBodyBuff.append("</SetHomeworkCorrectStateBody>");
			
			//接口命令数据
			StringBuilder requestBuff = new StringBuilder(8192);
			requestBuff.append("GET MainServer HTTP/1.1\r\n");
			requestBuff.append("ClientType: " + NetInterface.clientType + "\r\n");
			requestBuff.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
			requestBuff.append("Command: " + command + "\r\n");
			requestBuff.append("Trans: " + transactionID + "\r\n");
			requestBuff.append("ContentType: HTML" + "\r\n");
			requestBuff.append("ContentLength: " + requestBodyBuff.toString().getBytes().length + "\r\n");
			requestBuff.append("\r\n");
			requestBuff.append(requestBodyBuff.toString());
			
			//-----------------向命令队列中添加新的任务命令-----------------------
			addTransactionWithParam(transactionID, transactionType, command, requestBuff.toString(), null, null, null, null);
		}
		return 0;
	}
	
	//构造 SETHOMEWORKSUBMITCORRECTSTATE 命令
	public static int buildSetHomeworkSubmitCorrectStateTransaction(ArrayList<DbInterface.DbHomeworkSubmit> submitList) {
		int transactionID = Transaction.getTransactionID();
		int transactionType = 1;
		String command = "SETHOMEWORKSUBMITCORRECTSTATE";
		if (!NetInterface.userAccount.equals("guest")) {
			//请求体数据
			StringBuilder requestBodyBuff = new StringBuilder(4096);
			requestBodyBuff.append("<SetHomeworkSubmitCorrectStateBody>");
			// Each submit becomes one line with its homeworkID, userID, score and state, in list
			// order. An empty list still queues a request with an empty body.
			for (int index = 0; index < submitList.size(); index++) {
				DbInterface.DbHomeworkSubmit homeworkSubmit = submitList.get(index);
				requestBodyBuff.append("<line>");
				requestBodyBuff.append("<homeworkID>" + homeworkSubmit.homeworkID + "</homeworkID>");
				requestBodyBuff.append("<userID>" + homeworkSubmit.userID + "</userID>");
				requestBodyBuff.append("<score>" + homeworkSubmit.score + "</score>");
				requestBodyBuff.append("<state>" + homeworkSubmit.state + "</state>");
				requestBodyBuff.append("</line>");
				
			}
			requestBodyBuff.append("</SetHomeworkSubmitCorrectStateBody>");
			
			//接口命令数据
			StringBuilder requestBuff = new StringBuilder(8192);
			requestBuff.append("GET MainServer HTTP/1.1\r\n");
			requestBuff.append("ClientType: " + NetInterface.clientType + "\r\n");
			requestBuff.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
			requestBuff.append("Command: " + command + "\r\n");
			requestBuff.append("Trans: " + transactionID + "\r\n");
			requestBuff.append("ContentType: HTML" + "\r\n");
			requestBuff.append("ContentLength: " + requestBodyBuff.toString().getBytes().length + "\r\n");
			requestBuff.append("\r\n");
			requestBuff.append(requestBodyBuff.toString());
			
			//-----------------向命令队列中添加新的任务命令-----------------------
			addTransactionWithParam(transactionID, transactionType, command, requestBuff.toString(), null, null, null, null);
		}
		return 0;
	}
	
}
