/*
 * Keeps the locally stored user through a DbHelper. The current user is the first stored row, and
 * creating a user also passes its main_account to the plan and change-log tables. Users can also
 * be updated or fetched by main_account.
 */
package com.jalrarex.chufaba.model.service;

import com.jalrarex.chufaba.db.DbHelper;
import com.jalrarex.chufaba.model.ChangeLog;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.User;

import java.util.List;

public class UserService {

	private DbHelper<User> mDBHelper = new DbHelper<User>();
	private DbHelper<Plan> mPlanDbHelper = new DbHelper<Plan>();
	private DbHelper<ChangeLog> mChangeLogDbHelper = new DbHelper<ChangeLog>();

	/**
	 * 获取当前登录用户
	 */
	public User getUser(){
		List<User> users = mDBHelper.queryForAll(User.class);
		// A null or empty query result gives null rather than throwing.
		if(users != null && users.size() > 0){
			return users.get(0);
		}else{
			return null;
		}
	}

	/**
	 * 创建用户，并将本地草稿数据关联到该用户
	 */
	public void createUser(User user){
		mDBHelper.create(user);

		// 本地草稿数据关联用户
		mPlanDbHelper.update(Plan.class, "uid", user.main_account, "uid", 0);
		mChangeLogDbHelper.update(ChangeLog.class, "user", user.main_account, "user", 0);
	}

	public void removeUser(User user){
		mDBHelper.removeAll(User.class);
	}

	public int update(User user){
		return mDBHelper.update(user);
	}

    public User getUser(int main_account) {
        // Looks up by the main_account column, unlike the no-argument getUser, which takes the
        // first row.
        return mDBHelper.query(User.class, "main_account", main_account);
    }

	public void syncPlansOfUser(){
	}

}
