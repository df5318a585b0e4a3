// Renders a web page to an image file with PhantomJS.
// usage: phantomjs rasterize.js URL output
// Prints "success:" and the output path, or a line that says why it failed.
var page = require('webpage').create(),
    system = require('system');

if (system.args.length < 3) {
    console.log('usage: rasterize.js URL output');
    phantom.exit(1);
} else {
    var address = system.args[1],
        output = system.args[2];
    page.viewportSize = { width: 1280, height: 800 };
    page.open(address, function (status) {
        if (status !== 'success') {
            console.log('fail: unable to load ' + address);
            phantom.exit(1);
        } else {
            window.setTimeout(function () {
                page.render(output);
                console.log('success:' + output);
                phantom.exit();
            }, 200);
        }
    });
}
