/*
 * Stores and queries SyncTask rows through one DbHelper. Before create, update and createOrUpdate,
 * the task type is copied from the task's handler when one is set. Create and createOrUpdate also
 * fill a missing runAt with the current time. Lookups go by filename, status and uuid.
 */
package com.jalrarex.chufaba.model.service;

import com.jalrarex.chufaba.db.DbHelper;
import com.jalrarex.chufaba.model.SyncTask;
import com.jalrarex.chufaba.util.CommonUtils;

import java.util.Date;
import java.util.List;

public class SyncTaskService {
	
	private DbHelper<SyncTask> mDbHelper = new DbHelper<SyncTask>();
	
	/**
	 * 创建同步任务，未设置执行时间时使用当前时间
	 */
	public int create(SyncTask syncTask) {
		if (syncTask.mSyncTaskHandler != null) {
			syncTask.type = syncTask.mSyncTaskHandler.getTaskType();
		}

		if (syncTask.runAt == null) {
			syncTask.runAt = new Date();
		}

		return mDbHelper.create(syncTask);
	}
	
	/**
	 * 更新同步任务
	 */
	public int update(SyncTask task){
		if (task.mSyncTaskHandler != null) {
			// 根据handler更新任务类型
			task.type = task.mSyncTaskHandler.getTaskType();
		}
		// Unlike create and createOrUpdate, update leaves a null runAt as it is.
		return mDbHelper.update(task);
	}
	
	/**
	 * 创建或更新同步任务
	 */
	public int createOrUpdate(SyncTask syncTask){
		if (syncTask.mSyncTaskHandler != null) {
			// 根据handler更新任务类型
			syncTask.type = syncTask.mSyncTaskHandler.getTaskType();
		}
		if (syncTask.runAt == null) {
			// 更新任务执行时间
			syncTask.runAt = new Date();
		}
		return mDbHelper.createOrUpdate(syncTask);
	}
	
	/**
	 * 根据文件名删除同步任务
	 */
	public void deleteByUuidName(String uuidName){
		 // Deletes by the filename column, the same one getByFilename reads.
		 mDbHelper.removeAll(SyncTask.class, "filename", uuidName);
	}
	
	public int delete(List<SyncTask> syncTasks){
		return mDbHelper.remove(syncTasks);
	}
	
	/**
	 * 根据文件名获取同步任务
	 */
	public SyncTask getByFilename(String filename){
		List<SyncTask> tasks = mDbHelper.queryForAll(SyncTask.class, "filename", filename);
		// With several matches only the first is returned; an empty result gives null.
		return !CommonUtils.isCollectionEmpty(tasks) ? tasks.get(0) : null;
	}
	
	/**
	 * 获取初始状态的任务（并按照尝试次数排列）
	 * @return 同步任务列表
	 */
	public List<SyncTask> getInitStateTaskOrderByAttempts(){
		return mDbHelper.queryForAllOrderby(SyncTask.class, 
				"status", SyncTask.Status.INIT.value(), 
				"attempts", true);
	}
	
	/**
	 * 获取所有同步任务
	 * @return 同步任务列表
	 */
	public List<SyncTask> getAll(){
		return mDbHelper.queryForAll(SyncTask.class);
	}
	
	/**
	 * 获取指定uuid的任务数量
	 * @return 任务数量
	 */
	public int countOfOwnerUuid(String uuid) {
		return mDbHelper.countOfField(SyncTask.class, "uuid", uuid);
	}
	
	/**
	 * 获取任务总数
	 * @return 任务数量
	 */
	public int getCount() {
		return mDbHelper.count(SyncTask.class);
	}

}
