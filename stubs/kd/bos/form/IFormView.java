package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

/** Stand-in for the platform's IFormView: the form a helper works on. */
public interface IFormView {

    FormShowParameter getFormShowParameter();

    IFormView getMainView();

    IFormView getParentView();

    IDataModel getModel();

    IPageCache getPageCache();

    String getPageId();

    <T> T getService(Class<T> serviceClass);

    void invokeOperation(String operationKey);

    void showErrorNotification(String message);

    void showForm(FormShowParameter parameter);

    void sendFormAction(IFormView view);
}
