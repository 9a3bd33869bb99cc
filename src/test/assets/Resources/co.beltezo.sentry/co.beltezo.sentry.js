exports.hello = "sentry";
