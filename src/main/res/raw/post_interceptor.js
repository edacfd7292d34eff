// Run after every page load. Reports form submits, XMLHttpRequest sends and link clicks to the
// native "interception" object before the WebView acts on them.
(function () {
    if (!window.interception || window.__kgoInterceptorInstalled) {
        return;
    }
    window.__kgoInterceptorInstalled = true;

    // application/x-www-form-urlencoded text of the fields a submit would send
    function serializeForm(form) {
        var pairs = [];
        for (var i = 0; i < form.elements.length; i++) {
            var field = form.elements[i];
            var type = (field.type || '').toLowerCase();
            if (!field.name || field.disabled
                    || type === 'submit' || type === 'button' || type === 'reset'
                    || type === 'image' || type === 'file') {
                continue;
            }
            if ((type === 'checkbox' || type === 'radio') && !field.checked) {
                continue;
            }
            var values = [];
            if (field.tagName === 'SELECT') {
                for (var j = 0; j < field.options.length; j++) {
                    if (field.options[j].selected) {
                        values.push(field.options[j].value);
                    }
                }
            } else {
                values.push(field.value);
            }
            for (var k = 0; k < values.length; k++) {
                pairs.push(encodeURIComponent(field.name) + '=' + encodeURIComponent(values[k]));
            }
        }
        return pairs.join('&');
    }

    // (method, form data, page url, url the form goes to)
    function reportSubmit(form) {
        var method = (form.getAttribute('method') || 'GET').toUpperCase();
        var action = form.action || document.location.href;
        window.interception.customSubmit(method, serializeForm(form),
                document.location.href, action);
    }

    document.addEventListener('submit', function (event) {
        reportSubmit(event.target);
    }, true);

    // form.submit() from script fires no submit event
    var nativeSubmit = HTMLFormElement.prototype.submit;
    HTMLFormElement.prototype.submit = function () {
        reportSubmit(this);
        return nativeSubmit.apply(this, arguments);
    };

    var nativeOpen = XMLHttpRequest.prototype.open;
    XMLHttpRequest.prototype.open = function (method, url) {
        this.__kgoMethod = method ? String(method).toUpperCase() : 'GET';
        this.__kgoUrl = url ? String(url) : '';
        return nativeOpen.apply(this, arguments);
    };

    var nativeSend = XMLHttpRequest.prototype.send;
    XMLHttpRequest.prototype.send = function (body) {
        var url = this.__kgoUrl || '';
        var anchor = document.createElement('a');
        anchor.href = url;
        window.interception.customAjax(anchor.href, JSON.stringify({
            method: this.__kgoMethod || 'GET',
            data: body === undefined || body === null ? null : String(body)
        }));
        return nativeSend.apply(this, arguments);
    };

    document.addEventListener('click', function (event) {
        var node = event.target;
        while (node && node.tagName !== 'A') {
            node = node.parentNode;
        }
        if (node && node.href) {
            window.interception.customLinkClick(node.href);
        }
    }, true);
})();
