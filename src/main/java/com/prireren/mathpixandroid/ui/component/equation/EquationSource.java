/*
 * Lists the sources that can display an equation, each with a title, a base URL, an offline flag
 * and an optional analytics view event. createUrl builds a page URL from the view event: it
 * appends the Wolfram query from a detection result, or the user identity string for the solver
 * and graphing views. getUserUrl always appends the identity. loadDesmosHtml reads the bundled
 * graph page from the app assets into one string.
 */
package com.prireren.mathpixandroid.ui.component.equation;

import android.content.Context;
import android.util.Log;

import com.prireren.android_camera_module.api.response.DetectionResult;
import com.prireren.android_camera_module.info.Analytics;
import com.prireren.android_camera_module.info.UserIdentity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public enum EquationSource {
  SOLVER("Solver", "http://solver.equations.example/user/", false, Analytics.ViewEvent.ViewSolver),
  /**
   * LATEX has no view event, so createUrl returns its base URL unchanged, and only getUserUrl adds
   * the identity to it.
   */
  LATEX("LaTeX", "http://latex.equations.example?user=", false, null),
  DESMOS("2D Graph",  "file:///android_asset/prireren-desmos/", true, Analytics.ViewEvent.ViewGraphing),
  WOLFRAM("Wolfram", "https://m.wolframalpha.com/input/?i=", false, Analytics.ViewEvent.ViewWolfram);

  public final String title;
  public final String baseUrl;
  public final boolean offline;

  public final Analytics.ViewEvent view;
  EquationSource(String title, String baseUrl, boolean offline, Analytics.ViewEvent view) {
    this.title = title;
    this.baseUrl = baseUrl;
    this.offline = offline;
    this.view = view;
  }

  public String createUrl(Context context, DetectionResult result){
    String retUrl = baseUrl;
    // The suffix is chosen by comparing view names, so the view, not the constant, decides how the
    // URL is built; a source with no view gets its bare base URL.
    if(view != null && !view.name().equals(Analytics.ViewEvent.ViewGrapher.name())) {
      if(view.name().equals(Analytics.ViewEvent.ViewWolfram.name())){
        // A null result leaves the Wolfram base URL with an empty query.
        if(result != null){
          retUrl += result.wolfram;
        }
      } else if(view.name().equals(Analytics.ViewEvent.ViewGraphing.name())) {
        // For DESMOS this gives the asset folder path followed by the identity string.
        retUrl += UserIdentity.get(context).toString();
      } else if(view.name().equals(Analytics.ViewEvent.ViewSolver.name())) {
        retUrl += UserIdentity.get(context).toString();
      }
    }
    Log.i("EquationScreen.class", "createURL: " + retUrl);
    return retUrl;
  }

  public String getUserUrl(Context context){
    String retUrl = baseUrl + UserIdentity.get(context).toString();
    return retUrl;
  }

  public String loadDesmosHtml(Context context){
    StringBuilder buf = new StringBuilder();
    try {
      InputStream html = context.getAssets().open("prireren-desmos/index.html");
      BufferedReader in =
              new BufferedReader(new InputStreamReader(html));
      String str;
      // readLine strips line terminators and append adds none back, so the returned HTML ends up
      // on a single line.
      while ((str = in.readLine()) != null) {
        buf.append(str);
      }
      in.close();
    }catch (IOException ex){
      ex.printStackTrace();
    }
    return buf.toString();
  }
}
