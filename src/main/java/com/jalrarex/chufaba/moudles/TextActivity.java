/*
 * Test screen that sends one HTTP GET through the application's task queue and shows the string
 * response in a TextView.
 */
package com.jalrarex.chufaba.moudles;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;
import com.jalrarex.common.base.TaskListener;

/**
 * TEST
 */
public class TextActivity extends Activity {

  private TextView textView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_test);

    // textView must be bound here before request runs, since onSuccess writes to it.
    textView = (TextView) findViewById(R.id.tv);
  }

  public void request(View v) {
    HttpTask httpTask = new HttpTask(123, "httpGet", String.class, new TaskListener() {
      @Override
      public void onStart(BaseTask task) {
      }

      @Override
      public void onSuccess(BaseTask task, Object response) {
        // Only success updates the text; the start and completion callbacks do nothing.
        textView.setText(response.toString());
      }

      @Override
      public void onComplate(BaseTask task, Exception e, Object response) {
      }
    }, "http://dev-server.example:88/tripapi/startInit?");
    // The task is set to String mode and given its two query parameters before addTask hands it to
    // the application.
    httpTask.setAvailable(true);
    httpTask.model = BaseTask.HTTPMODEL.String;
    httpTask.putParam("ostype", "android");
    httpTask.putParam("res", "1080*1920");

    ChufabaApplication.app.addTask(httpTask);
  }
}
