/*
 * Builds a new JobDBObject with status JOB_CREATED and progress 0.
 */
package com.calvavex.psm.worker;

import com.calvavex.psm.models.db.JobDBObject;

public class JobFactory {
	public static JobDBObject Create() {
		JobDBObject job = new JobDBObject();
		job.setStatus("JOB_CREATED");
		job.setProgress(0);
		
		return job;
	}
}
