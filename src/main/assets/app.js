// Shared by login.html and intellect.html: the Back key, the count of new downloads and the
// page stack that the app walks back through.
function backAction() {
    Android.goBack();
}

function readDownloadNotification() {
    var count = Android.getDownload();
    document.getElementById('downloads').textContent = count ? count + ' new download(s)' : '';
}

function startPage(path) {
    Android.registerBack(path);
    readDownloadNotification();
}
