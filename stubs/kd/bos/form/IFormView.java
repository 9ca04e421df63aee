/*
 * Stand-in of the kd.bos platform: the view of an open form, its controls, state and messages.
 */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    <T extends Control> T getControl(String key);

    IDataModel getModel();

    IPageCache getPageCache();

    String getPageId();

    void invokeOperation(String operateKey);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void showMessage(String title, String message, MessageTypes type);
}
