package com.ralvitec.packet;

import android.graphics.Bitmap;

import com.ralvitec.common.CommFuncs;
import com.ralvitec.common.JlhsApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

public class DbInterface {

	public class DbGrade {
		public long gradeID = 0;
		public String gradeName = "";
		public int state = 0;
	};

	public static DbGrade addGrade(ArrayList<DbGrade> gradeList,
			long gradeID, String gradeName, int state) {
		// DbGrade is a non-static inner class, so it needs an enclosing DbInterface instance. The
		// same holds for the other add methods.
		DbGrade grade = (new DbInterface()).new DbGrade();
		grade.gradeID = gradeID;
		grade.gradeName = gradeName;
		grade.state = state;
		gradeList.add(grade);
		return grade;
	}
	
	public static void delGrade(ArrayList<DbGrade> gradeList,long gradeID){
		// Removes only the first entry with a matching ID. Further duplicates stay in the list,
		// and a missing ID does nothing.
		for(int i = 0;i<gradeList.size();i++){
			DbGrade grade  = gradeList.get(i);
			if(grade.gradeID == gradeID)
			{
				gradeList.remove(i);
				break;
			}
		}
	}

	public class DbClass {
		public long classID = 0;
		public long gradeID = 0;
		public long classroomID = 0;
		public String className = "";
		public int state = 0;
	};

	public static DbClass addDbClass(ArrayList<DbClass> classList, long classID, long gradeID, long classroomID,
			String className, int state) {
		DbClass c = (new DbInterface()).new DbClass();
		c.classID = classID;
		c.gradeID = gradeID;
		c.classroomID = classroomID;
		c.className = className;
		c.state = state;
		classList.add(c);
		return c;
	}
	public static void delDbClass(ArrayList<DbClass> classList,long classID){
		for(int i = 0;i<classList.size();i++){
			DbClass c = classList.get(i);
			if(c.classID == classID)
			{
				classList.remove(i);
				break;
			}
		}
	}

	public class DbCourse {
		public long courseID = 0;
		public String courseName = "";
		public int courseType = 0;
		public int state = 0;
		public int seq = 0;
	};
	
	/**
	 * Keeps courseList ordered by ascending seq. A course whose seq equals existing ones goes
	 * after them, so equal seqs stay in insertion order.
	 */
	public static DbCourse addDbCourse(ArrayList<DbCourse> courseList,long courseID,String courseName,int courseType,int state,int seq){
		DbCourse c = (new DbInterface()).new DbCourse();
		c.courseID = courseID;
		c.courseName = courseName;
		c.courseType = courseType;
		c.state = state;
		c.seq = seq;
		if(courseList.size() == 0){
			courseList.add(c);
		}else{
			// Fast path: if the new seq is larger than the last one, append without scanning. On
			// seqs [1,3,3,5], adding seq 6 appends at the end.
			if(courseList.get(courseList.size()-1).seq<seq){
				courseList.add(c);
			}else{
				boolean seqFlag = false;
				// Inserts before the first entry with a strictly greater seq. On [1,3,3,5], adding
				// seq 3 lands at index 3, just before 5.
				for(int i = 0;i<courseList.size();i++){
					DbCourse cc = courseList.get(i);
					if(cc.seq>seq){
						courseList.add(i,c);
						seqFlag = true;
						break;
					}
				}
				// No greater seq was found, so the new course belongs at the end.
				if(seqFlag == false){
					courseList.add(c);
				}
			}
		}
		return c;
	}
	
	public static void delDbCourse(ArrayList<DbCourse> courseList,long courseID){
		for(int i=0;i<courseList.size();i++){
			DbCourse c = courseList.get(i);
			if(c.courseID==courseID){
				courseList.remove(i);
				break;
			}
		}
	}

	public class DbPermMenu {
		public long permMenuCode = 0;
		public long parentPermMenuCode = 0;
		public int menuSeq = 0;
		public String menuName = "";
		public String url = "";
		public String imgFile = "";

		public DbPermMenu parent = null;
		public ArrayList<DbPermMenu> childList = null;
	};

	public static DbPermMenu addDbPerm(ArrayList<DbPermMenu> permMenuList,long permMenuCode,long parentPermMenuCode,int menuSeq,String menuName,String url,String imgFile){
		DbPermMenu p = (new DbInterface()).new DbPermMenu();
		p.permMenuCode = permMenuCode;
		p.parentPermMenuCode = parentPermMenuCode;
		p.menuSeq = menuSeq;
		p.menuName = menuName;
		p.url = url;
		p.imgFile = imgFile;
		permMenuList.add(p);
		return p;
	}
	
	public static void delDbPerm(ArrayList<DbPermMenu> permMenuList,long permMenuCode){
		for(int i=0;i<permMenuList.size();i++){
			DbPermMenu p = permMenuList.get(i);
			if(p.permMenuCode==permMenuCode){
				permMenuList.remove(i);
				break;
			}
		}
	}
	//Builds the menu tree from the flat list, top level and children sorted by menuSeq
	public static int caculateDbPermMenu(ArrayList<DbPermMenu> permMenuList,
			ArrayList<DbPermMenu> firstPermMenuList) {
		// Keyed by the decimal string of permMenuCode. A later entry with the same code replaces
		// the earlier one here, but both stay in the output lists.
		Hashtable<String, DbPermMenu> permMenuhash = new Hashtable<String, DbPermMenu>();
		DbInterface di = new DbInterface();

		// The output is rebuilt from scratch on every call, so menus from an earlier call do not
		// linger.
		firstPermMenuList.clear();
		
		// Every entry is registered with SystemPerm before the tree is built, whatever its parent
		// code is.
		for (int i = 0; i < permMenuList.size(); i++) {
			DbPermMenu pupdt = permMenuList.get(i);
			SystemPerm.setSystemPerm(pupdt.permMenuCode, pupdt.menuName,
					pupdt.url, pupdt.imgFile);
		}

		// First pass takes only top-level menus (parent code 0) and registers them in the hash.
		// All of them must be present before the second pass looks up parents. The entries are
		// copies, so the flat list's parent and childList stay untouched.
		for (int i = 0; i < permMenuList.size(); i++) {
			DbPermMenu pm = permMenuList.get(i);
			if (pm.parentPermMenuCode == 0) {
				DbPermMenu p = di.new DbPermMenu();
				p.permMenuCode = pm.permMenuCode;
				p.parentPermMenuCode = pm.parentPermMenuCode;
				p.menuSeq = pm.menuSeq;
				p.menuName = pm.menuName;
				p.url = pm.url;
				p.imgFile = pm.imgFile;
				permMenuhash.put(p.permMenuCode+"", p);
				if(firstPermMenuList.size()!=0){
					boolean seqFlag = false;
					// Insertion before the first strictly greater menuSeq keeps top-level menus
					// sorted, with equal menuSeq values in list order.
					for (int j = 0; j < firstPermMenuList.size(); j++) {
						DbPermMenu seqp = firstPermMenuList.get(j);
						if (seqp.menuSeq > p.menuSeq) {
							firstPermMenuList.add(j, p);
							seqFlag = true;
							break;
						}
					}
					if (seqFlag == false) {
						firstPermMenuList.add(p);
					}
				}else{
					firstPermMenuList.add(p);
				}
				
			}
		}

		// Second pass handles only positive parent codes. Entries with a negative parent code
		// appear nowhere in the tree.
		for (int i = 0; i < permMenuList.size(); i++) {
			DbPermMenu pm = permMenuList.get(i);
			if (pm.parentPermMenuCode > 0) {
				DbPermMenu p = di.new DbPermMenu();
				p.permMenuCode = pm.permMenuCode;
				p.parentPermMenuCode = pm.parentPermMenuCode;
				p.menuSeq = pm.menuSeq;
				p.menuName = pm.menuName;
				p.url = pm.url;
				p.imgFile = pm.imgFile;
				permMenuhash.put(p.permMenuCode+"", p);

				// A direct child of a top-level menu always finds its parent. A deeper child is
				// attached only if its parent came earlier in permMenuList. Otherwise it is
				// silently dropped.
				DbPermMenu parentMenu = permMenuhash
						.get(p.parentPermMenuCode+"");
				if(parentMenu!=null){
					p.parent = parentMenu;
					if (parentMenu.childList == null) {
						parentMenu.childList = new ArrayList<DbPermMenu>();
					}
					// Children are kept sorted by menuSeq the same way as the top level.
					if (parentMenu.childList.size() != 0) {
						boolean seqFlag = false;
						for (int j = 0; j < parentMenu.childList.size(); j++) {
							DbPermMenu seqp = parentMenu.childList.get(j);
							if (seqp.menuSeq > p.menuSeq) {
								parentMenu.childList.add(j, p);
								seqFlag = true;
								break;
							}
						}
						if (seqFlag == false) {
							parentMenu.childList.add(p);
						}
					} else {
						parentMenu.childList.add(p);
					}
				}
			}
		}
		// Always returns 0.
		return 0;
	}

	public class DbRoutePlan {
		public long routeID = 0;
		public long userID;
		public int planType;
		public long planUserID;
		public String title = "";
		public String content = "";
		public int state = 0;
		public String planTime = "";
		public String begTime = "";
		public String endTime = "";
	};

	public static DbRoutePlan addDbRoutePlan(ArrayList<DbRoutePlan> routePlanList,
			long routeID, long userID, int planType, long planUserID,
			String title, String content, int state, String planTime,
			String begTime, String endTime) {
		DbRoutePlan rp = (new DbInterface()).new DbRoutePlan();
		rp.routeID = routeID;
		rp.userID = userID;
		rp.planType = planType;
		rp.planUserID = planUserID;
		rp.title = title;
		rp.content = content;
		rp.state = state;
		rp.planTime = planTime;
		rp.begTime = begTime;
		rp.endTime = endTime;
		routePlanList.add(rp);
		return rp;
	}

	public class DbNotice {
		public long noticeID = 0;
		public long sendUserID = 0;
		public String sendUserName = "";
		public int noticeType = 0;
		public String noticeTypeName = "";
		public int transaction = 0;
		public long userID = 0;
		public String userName = "";
		public int clientType = 0;
		public int state = 0;
		public String title = "";
		public String content = "";
		public String sendTime = "";
		public String readTime = "";
	};

	public class DbTermClassCourse {
		public long tccourseID = 0;
		public long classID = 0;
		public String className = "";
		public long courseID = 0;
		public String courseName = "";
		public long termID = 0;
		public long timeID = 0;
		public int timeSeq = 0;
		public String begTime = "";
		public String endTime = "";
		public long userID = 0;
		public String userName = "";
		public String classDate = "";
		public int weekDay = 0;
		public int type = 0;
	};

	public static DbTermClassCourse addMyDbTermClassCourse(
			ArrayList<DbTermClassCourse> termClassCourseList, long tccourseID,
			long classID, String className, long courseID, String courseName,
			long termID, long timeID, int timeSeq, String begTime,
			String endTime, long userID, String userName, String classDate,
			int weekDay, int type) {
		DbTermClassCourse tcc = (new DbInterface()).new DbTermClassCourse();
		tcc.tccourseID = tccourseID;
		tcc.classID = classID;
		tcc.className = className;
		tcc.courseID = courseID;
		tcc.courseName = courseName;
		tcc.termID = termID;
		tcc.timeID = timeID;
		tcc.timeSeq = timeSeq;
		tcc.begTime = begTime;
		tcc.endTime = endTime;
		tcc.userID = userID;
		tcc.userName = userName;
		tcc.classDate = classDate;
		tcc.weekDay = weekDay;
		tcc.type = type;
		termClassCourseList.add(tcc);
		return tcc;
	}

	public static void saveMyDbNotice() {
		int needSave = 0;
		FileWriter myFile = null;
		StringBuilder xmlBuffer = new StringBuilder(4096);

		DbNotice n;

		// The XML is built under the read lock. The file is written only after the lock is
		// released, so disk I/O does not block writers of noticeList.
		Transaction.noticeLock.readLock().lock();
		xmlBuffer.append("<MyNotice>");
		for (int i = 0; i < Transaction.noticeList.size(); i++) {
			n = Transaction.noticeList.get(i);
			xmlBuffer.append("<line>");
			// Column order must match the seq indexes in readMyDbnotice. Text fields pass through
			// utf8ToGbk, while numbers and times are written as they are.
			xmlBuffer.append("<column>" + n.noticeID + "</column>");
			xmlBuffer.append("<column>" + n.sendUserID + "</column>");
			xmlBuffer.append("<column>"
					+ CommFuncs.utf8ToGbk(n.sendUserName) + "</column>");
			xmlBuffer.append("<column>" + n.noticeType + "</column>");
			xmlBuffer.append("<column>"
					+ CommFuncs.utf8ToGbk(n.noticeTypeName) + "</column>");
			xmlBuffer.append("<column>" + n.transaction + "</column>");
			xmlBuffer.append("<column>" + n.userID + "</column>");
			xmlBuffer.append("<column>" + CommFuncs.utf8ToGbk(n.userName)
					+ "</column>");
			xmlBuffer.append("<column>" + n.clientType + "</column>");
			xmlBuffer.append("<column>" + n.state + "</column>");
			xmlBuffer.append("<column>" + CommFuncs.utf8ToGbk(n.title)
					+ "</column>");
			xmlBuffer.append("<column>"
					+ CommFuncs.utf8ToGbk(n.content) + "</column>");
			xmlBuffer.append("<column>" + n.sendTime + "</column>");
			xmlBuffer.append("<column>" + n.readTime + "</column>");
			xmlBuffer.append("</line>");
			needSave = 1;
		}
		xmlBuffer.append("</MyNotice>");
		Transaction.noticeLock.readLock().unlock();

		try {
			// Opening with append=false truncates the file. With an empty noticeList nothing is
			// written, so the file ends up empty, which readMyDbnotice treats as nothing to load.
			myFile = new FileWriter(
					JlhsApp.savePath + "JlhsMyNotice.cfg", false);
			if (needSave == 1) {
				myFile.write(xmlBuffer.toString());
			}
			myFile.close();
			myFile = null;

		} catch (IOException e) {
			if (myFile != null) {
				try {
					myFile.close();
				} catch (Exception ee) {
				}
			}

		} finally {
			if (myFile != null) {
				try {
					myFile.close();
				} catch (Exception ee) {
				}
			}
		}
	}
	
	public static void readMyDbnotice(){
		boolean loadCfg = false;

		File myFile = null;
		String strFileName = JlhsApp.savePath + "JlhsMyNotice.cfg";

		// Read Data
		StringBuilder xmlStrBuff = new StringBuilder(4096);
		loadCfg = true;
		try {
			myFile = new File(strFileName);

			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(myFile));

				String sLine = null;
				// Lines are joined without separators, so line breaks inside the stored text are
				// not kept.
				while ((sLine = br.readLine()) != null) {
					xmlStrBuff.append(sLine);
				}
				br.close();
				br = null;
				// An empty file leaves noticeList unchanged. A missing file does the same, because
				// FileReader throws an IOException, which clears loadCfg.
				if (xmlStrBuff.toString().length() <= 0) {
					loadCfg = false;
				}
			} catch (IOException e) {
				loadCfg = false;
				if (br != null) {
					try {
						br.close();
					} catch (Exception e1) {
					}
				}
			}

			if (loadCfg == true) {
				ArrayList<MyXml.MyXmlElement> prslist = new ArrayList<MyXml.MyXmlElement>();
				// Notices are loaded only when the parser returns 0.
				if (MyXml.parseMyXmlUtf(xmlStrBuff.toString().getBytes(), prslist) == 0) {
					for (int j = 0; j < prslist.size(); j++) {
						MyXml.MyXmlElement prs = prslist.get(j);
						if (prs.name.str.equals("MyNotice")
								&& prs.childList != null) {
							DbNotice n;

							Transaction.noticeLock.writeLock().lock();
							for (int k = 0; k < prs.childList.size(); k++) {
								MyXml.MyXmlElement prs1 = prs.childList.get(k);
								if (prs1.name.str.equals("line")
										&& prs1.childList != null) {

									n = (new DbInterface()).new DbNotice();
									// seq counts column elements only, so any other child element
									// does not shift the mapping. Missing trailing columns keep
									// their defaults.
									int seq = 0;
									for (int m = 0; m < prs1.childList.size(); m++) {
										MyXml.MyXmlElement prs2 = prs1.childList
												.get(m);
										if (prs2.name.str.equals("column")) {
											if (seq == 0) {
												// Numbers are parsed through Double and then cast,
												// so a value like "12.0" gives 12 and the fraction
												// is truncated.
												n.noticeID = (long) Double
														.parseDouble(prs2.value.str);
											}else if (seq == 1) {
												n.sendUserID = (long) Double
														.parseDouble(prs2.value.str);
											} 
											else if (seq == 2) {
												n.sendUserName = prs2.value.str;
											} 
											else if (seq == 3) {
												n.noticeType = (int) Double.parseDouble(prs2.value.str);
											} 
											else if (seq == 4) {
												n.noticeTypeName = prs2.value.str;
											} 
											else if (seq == 5) {
												n.transaction = (int) Double.parseDouble(prs2.value.str);
											} 
											else if (seq == 6) {
												n.userID = (long) Double
														.parseDouble(prs2.value.str);
											} else if (seq == 7) {
												n.userName = prs2.value.str;
											} else if (seq == 8) {
												n.clientType = (int) Double
														.parseDouble(prs2.value.str);
											} else if (seq == 9) {
												n.state = (int) Double
														.parseDouble(prs2.value.str);
											} else if (seq == 10) {
												n.title = prs2.value.str;
											} else if (seq == 11) {
												n.content = prs2.value.str;
											} else if (seq == 12) {
												n.sendTime = prs2.value.str;
											} else if (seq == 13) {
												n.readTime = prs2.value.str;
											}
											seq++;
										}
									}
									// A notice already in hashNotice is skipped, so reloading the
									// file does not duplicate entries. hashNotice and noticeList
									// are updated together under the write lock.
									if(Transaction.hashNotice.get(n.noticeID) == null){
										addDbNotice(Transaction.noticeList,n);
										Transaction.hashNotice.put(n.noticeID, n);
									}
								}
							}
							Transaction.noticeLock.writeLock().unlock();
						}
					}
				}
				MyXml.freeMyXml(prslist);
			}

		} catch (Throwable e) {
			throw rethrow$(e);
		}
	}
	
	public class DbHomenews{
	        public long        newsID = 0;                     //id
	        public String      imgFile = "";                   //picture
	        public String      title = "";                     //title
	        public String      content = "";                   //content
	        public String      url = "";                       //url
	        public String      createTime = "";                //time
	        
	        public String      saveImgFile = "";               //saved picture file
	        public int            state=0;                       //status
	        public Bitmap      bmp = null;                    //Display picture object
	        public int            existState = 0;
	}
	
	public static void saveDbhomenews(){
		try {
			int needSave = 0;
			FileWriter myFile = null;
			StringBuilder xmlBuffer = new StringBuilder(4096);

			Transaction.homenewsLock.readLock().lock();
			xmlBuffer.append("<Homenews>");
			// At most the first five news entries are persisted.
			for (int i = 0; i < Transaction.homenewsList.size() && i<5; i++) {
				DbHomenews homenews = Transaction.homenewsList.get(i);
				xmlBuffer.append("<line>");
				xmlBuffer.append("<column>" + homenews.newsID + "</column>");  
				xmlBuffer.append("<column>" + CommFuncs.utf8ToGbk(homenews.imgFile) + "</column>");
				xmlBuffer.append("<column>" + CommFuncs.utf8ToGbk(homenews.title) + "</column>");
				xmlBuffer.append("<column>" + CommFuncs.utf8ToGbk(homenews.content) + "</column>");
				xmlBuffer.append("<column>" + CommFuncs.utf8ToGbk(homenews.url) + "</column>");
				xmlBuffer.append("<column>" + homenews.createTime + "</column>");
				// A null saveImgFile is written as an empty column rather than the text "null".
				xmlBuffer.append("<column>" + (homenews.saveImgFile==null?"":homenews.saveImgFile) + "</column>");
				xmlBuffer.append("<column>" + homenews.state + "</column>");
				xmlBuffer.append("</line>");
				needSave = 1;
			}
			xmlBuffer.append("</Homenews>");
			Transaction.homenewsLock.readLock().unlock();

			try {
				// Truncates the file. An empty homenewsList leaves it empty.
				myFile = new FileWriter(
						JlhsApp.savePath + "JlhsHomenews.cfg", false);
				if (needSave == 1) {
					myFile.write(xmlBuffer.toString());
				}
				myFile.close();
				myFile = null;

			} catch (IOException e) {
				
				e.printStackTrace();
				if (myFile != null) {
					try {
						myFile.close();
					} catch (Exception ee) {
					}
				}

			} finally {
				if (myFile != null) {
					try {
						myFile.close();
					} catch (Exception ee) {
					}
				}
			}
		} catch (Throwable e) {
			throw rethrow$(e);
		}
	}

	/**
	 * Only regular files are deleted. Directories and missing paths are left alone, and a failed
	 * delete is ignored.
	 */
	public static void deleteFile(String path) {
		File file = new File(path);
		if (file.exists() && file.isFile()) {
			file.delete();
		}
	}
}
